/*
 * Holds a mutable RGBA colour, its parsers and the shared palette. Each component setter either
 * writes at once or, while an animate block is recording, registers a tween under its own slot.
 * argb packs the current values, so it changes gradually as ticks apply those tweens. Elements
 * copy other colours in with take rather than keeping the instance.
 */
package ru.oblavan.uiengine.utility

import ru.oblavan.uiengine.eventloop.record
import ru.oblavan.uiengine.eventloop.recording
import kotlin.math.roundToInt

/**
 * RGB 0..255 with alpha 0..1. Inside an animate block each component moves to its new value.
 */
class Color(red: Int, green: Int, blue: Int, alpha: Double = 1.0) {
    /**
     * Slots 0 to 3 keep the four components apart, so a later animate on this colour replaces only
     * the move of the component it sets. The integer components are rounded as they move.
     */
    var red = red
        set(value) { if (recording == null) field = value else record(this, 0, field.toDouble(), value.toDouble()) { red = it.roundToInt() } }
    var green = green
        set(value) { if (recording == null) field = value else record(this, 1, field.toDouble(), value.toDouble()) { green = it.roundToInt() } }
    var blue = blue
        set(value) { if (recording == null) field = value else record(this, 2, field.toDouble(), value.toDouble()) { blue = it.roundToInt() } }
    var alpha = alpha
        set(value) { if (recording == null) field = value else record(this, 3, field, value) { alpha = it } }

    /**
     * Each line goes through a setter, so inside animate all four components move together.
     */
    internal fun take(other: Color) {
        red = other.red
        green = other.green
        blue = other.blue
        alpha = other.alpha
    }

    /**
     * Alpha is clamped and scaled into the top byte, above red, green and blue: 0.62 × 255 =
     * 158.1, which rounds to 158.
     */
    internal val argb get() = (alpha.coerceIn(0.0, 1.0) * 255).roundToInt() shl 24 or (red shl 16) or (green shl 8) or blue
}

/**
 * Alpha is compared as an exact Double.
 */
fun Color.sameColor(other: Color) =
    red == other.red && green == other.green && blue == other.blue && alpha == other.alpha

@JvmName("sameColorOf")
fun sameColor(first: Color, second: Color) = first.sameColor(second)

/** "rrggbb", with or without a leading '#'. */
fun hex(hex: String, alpha: Double): Color {
    // The text is parsed as one hex number: "#ff8000" gives 255, 128, 0. A string that is not hex
    // throws NumberFormatException.
    val rgb = hex.removePrefix("#").toInt(16)
    return Color(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255, alpha)
}

fun String.hex() = hex(this, 1.0)

private const val codes = "0123456789abcdef"
private val minecraftColors = intArrayOf(
    0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
    0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
)

/** A "§x" colour code; any other code (a reset, a format) gives white. */
fun minecraftColor(code: String): Color {
    // The last character is looked up in codes, and its index picks the table entry. "§z" gives
    // index -1, so getOrElse falls back to white.
    val rgb = minecraftColors.getOrElse(codes.indexOf(code.lowercase().last())) { 0xFFFFFF }
    return Color(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)
}

@JvmName("minecraftColorOf")
fun String.minecraftColor() = minecraftColor(this)

fun hsbToRGB(hue: Float, saturation: Float, brightness: Float) = java.awt.Color.HSBtoRGB(hue, saturation, brightness)

// Bases are the ColorButton palette: X = its color, X_LIGHT its hover, X_DARK its drop colour;
// the suffix is the alpha (62 = 0.62, 28 = 0.28, 0 = transparent).
val WHITE = Color(255, 255, 255)
/**
 * These constants are mutable Color objects: changing a component on one changes it for every
 * user, so elements copy them in through take.
 */
val WHITE_62 = Color(255, 255, 255, 0.62)
val WHITE_28 = Color(255, 255, 255, 0.28)
val WHITE_0 = Color(255, 255, 255, 0.0)
val BLACK_62 = Color(0, 0, 0, 0.62)
val BLACK_0 = Color(0, 0, 0, 0.0)
val GRAY_DARK = Color(54, 54, 54)
val GRAY_MIDDLE = Color(75, 75, 75)
val GRAY = Color(112, 112, 112)
val GRAY_LIGHT = Color(168, 168, 168)
val GRAY_62 = Color(112, 112, 112, 0.62)
val GRAY_28 = Color(112, 112, 112, 0.28)
val GRAY_0 = Color(112, 112, 112, 0.0)
val GRAY_DARK_62 = Color(54, 54, 54, 0.62)
val BLUE = Color(42, 102, 189)
val BLUE_LIGHT = Color(74, 140, 236)
val BLUE_62 = Color(42, 102, 189, 0.62)
val BLUE_28 = Color(42, 102, 189, 0.28)
val BLUE_0 = Color(42, 102, 189, 0.0)
val BLUE_DARK_62 = Color(21, 53, 98, 0.62)
val RED_62 = Color(169, 25, 37, 0.62)
val RED_28 = Color(169, 25, 37, 0.28)
val RED_0 = Color(169, 25, 37, 0.0)
val RED_DARK_62 = Color(74, 15, 21, 0.62)
val ORANGE_LIGHT = Color(255, 157, 66)
val ORANGE_62 = Color(224, 118, 20, 0.62)
val ORANGE_28 = Color(224, 118, 20, 0.28)
val ORANGE_0 = Color(224, 118, 20, 0.0)
val ORANGE_DARK_62 = Color(92, 43, 1, 0.62)
val YELLOW_LIGHT = Color(255, 202, 66)
val YELLOW_62 = Color(239, 172, 0, 0.62)
val YELLOW_28 = Color(239, 172, 0, 0.28)
val YELLOW_0 = Color(239, 172, 0, 0.0)
val YELLOW_DARK_62 = Color(85, 63, 6, 0.62)
val PINK_62 = Color(237, 31, 167, 0.62)
val PINK_28 = Color(237, 31, 167, 0.28)
val PINK_0 = Color(237, 31, 167, 0.0)
val PINK_DARK_62 = Color(83, 15, 60, 0.62)
val GREEN_LIGHT = Color(73, 223, 115)
