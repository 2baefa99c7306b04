/*
 * Renders a rank badge: a carved rectangle whose fill colour and width come from a text that may
 * hold formatting codes, with the cleaned text centred on top. Callers set text and dark, and each
 * afterRender pass compares them with oldText and oldDark, so the layout is rebuilt only on the
 * frame after a change. The rainbow flag is derived from the text and animates the fill every
 * frame while the badge is not dark.
 */
package ru.oblavan.util

import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.WHITE_62
import ru.oblavan.uiengine.utility.hex
import ru.oblavan.uiengine.utility.hsbToRGB
import ru.oblavan.uiengine.utility.minecraftColor

class RankComponent : CarvedRectangle() {

    /**
     * Centred, shadowed child label that shows the text with its codes removed.
     */
    private val textElement: TextElement
    /**
     * Set from the text on each rebuild, so an assignment from outside is overwritten by the next
     * text change.
     */
    var rainbow = false
    var oldDark = false
    var dark = false
    
    /**
     * Last values handled by the rebuild block; keeping them avoids measuring the string on every
     * frame.
     */
    var oldText = ""
    var text = ""
    init {
        textElement = TextElement()
        textElement.align = CENTER
        textElement.origin = CENTER
        textElement.color = WHITE
        textElement.shadow = true
        +textElement
        afterRender {
            // The hue cycles every 5000 ms, for example 2500 ms into a cycle gives hue 0.5. The
            // packed 0xRRGGBB integer is split into channels by shifting and masking.
            if (!dark && text.isNotEmpty() && rainbow) {
                val rgbColor: Int = hsbToRGB(System.currentTimeMillis() % 5000 / 5000f, 1f, 1f)
                val red  = (rgbColor shr 16) and 255
                val green  = (rgbColor shr 8) and 255
                val blue  = rgbColor and 255
                color = Color(red, green, blue)

            }
            // This runs after the rainbow step, so on a change frame the rebuilt colour wins and
            // the rainbow resumes on the next frame.
            if (dark != oldDark || text != oldText) {
                if (text.isEmpty()) {
                    // Empty text keeps an 11-unit height with a fully transparent fill.
                    size = V3(y = 11.0)
                    color = Color(0, 0, 0, 0.0)
                } else {
                    // The text sets rainbow only when it contains the §k code.
                    rainbow = text.contains("§k")
                    // With the ¨ marker, § codes are stripped first and then six characters from
                    // index 1 are used as a hex colour, e.g. "¨ff8800Admin" gives "ff8800". This
                    // reassigns text itself, so oldText stores the stripped form.
                    if (text.contains("¨")) {
                        text = text.replace("§.".toRegex(), "")
                        val colorPrefix = if (text.length >= 7) {
                            text.substring(1..6)
                        } else {
                            "ffffff"
                        }
                        color = hex(colorPrefix, .82)
                    } else if (text.contains("§")) {
                        // The first two characters, for example "§c", choose a named colour; a
                        // lone "§" falls back to "§r". The alpha is then set to 0.82.
                        val colorPrefix = if (text.length >= 2) {
                            text.substring(0..1)
                        } else {
                            "§r"
                        }
                        color = minecraftColor(colorPrefix)
                        color.alpha = .82
                    } else {
                        color = WHITE_62
                    }
                    // Removes § codes and each ¨ together with the six characters after it; width
                    // is the measured string plus 8 units of padding.
                    val textClear = text.replace("§.".toRegex(), "").replace("¨......".toRegex(), "")
                    size = V3(
                        x = UIEngine.clientApi.fontRenderer().getStringWidth(textClear) + 8.0,
                        y = 11.0
                    )
                    textElement.content = textClear
                    textElement.color = WHITE
                    // Dark mode overrides both the fill and label colours set above.
                    if (dark) {
                        textElement.color = GRAY_LIGHT
                        color = GRAY
                    }
                }
                oldText = text
                oldDark = dark
            }

        }
    }
}
