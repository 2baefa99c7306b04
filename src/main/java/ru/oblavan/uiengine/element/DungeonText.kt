/*
 * Draws uppercase text from a glyph atlas as textured quads after the element renders, then
 * resizes the element to fit the text it drew. Assigning content keeps the raw string in
 * firstContent. Unless localDisable is set, it passes the string through the client locale's
 * formatMessage, then uppercases it and turns '&' into '§'. The afterRender callback walks the
 * characters, tracks inline color codes, moves a pen position and sends each glyph to drawTextures
 * in a single quad batch. The scale, line gap, color and shadow fields are read on every render.
 */
package ru.oblavan.uiengine.element

import dev.xdark.clientapi.opengl.GlStateManager
import dev.xdark.clientapi.render.BufferBuilder
import dev.xdark.clientapi.render.DefaultVertexFormats
import kotlin.math.max
import kotlin.math.roundToInt
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.V2
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.font.SymbolData
import ru.oblavan.uiengine.utility.hex
import ru.oblavan.uiengine.utility.minecraftColor

class DungeonText : RectangleElement() {

    var content: String = ""
        set(value) {
            firstContent = value

            // localDisable is read only at assignment, so it must be set before content for the
            // change to apply.
            val preValue = if (localDisable) value
            else UIEngine.clientApi.languageManager().currentLocale.formatMessage(value)

            field = preValue
                .uppercase()
                .replace("&", "§")
        }

    /**
     * The initializer reads content's initial empty field, because the setter does not run for a
     * property initializer.
     */
    var firstContent: String = content

    var localDisable: Boolean = false

    /**
     * This is the extra gap between lines, in unscaled units. It is multiplied by half the y
     * scale.
     */
    var lineHeight: Double = 5.0

    var colorContent: Color = WHITE
    /**
     * Only x and y are read, and both are halved before use.
     */
    var scaleContent: V3 = V3(1.0, 1.0, 1.0)

    var shadow: Boolean = false

    init {
        afterRender {
            // When the content is empty or no atlas is loaded, the code skips to the end and sets
            // the size to zero.
            if (content.isNotEmpty() && UIEngine.symbolsAtlas != null) {
                GlStateManager.enableBlend()

                UIEngine.clientApi.renderEngine().bindTexture(UIEngine.symbolsAtlas)

                val tessellate = UIEngine.clientApi.tessellator()
                val vertexBuffer = tessellate.bufferBuilder

                val realScale = V3(x = scaleContent.x / 2.0, y = scaleContent.y / 2.0)

                val spacing = 2.0 * realScale.x
                val lineScale = lineHeight * realScale.y
                // Each atlas cell is 26 units tall, so at scale 1 a line of glyphs is 13 units
                // high.
                val scaleSizeY = 26.0 * realScale.y

                var maxSymbolX = 0.0

                var nextSymbolX = 0.0
                var nextSymbolY = 0.0

                GlStateManager.depthMask(false)

                // Mode 7 is GL quads, so each glyph adds 4 vertices, or 8 when shadow is on.
                vertexBuffer.begin(7, DefaultVertexFormats.POSITION_TEX_COLOR)

                // 0 means plain text. -1 means the next character is a single color code. 1 to 6
                // counts the hex digits still to read.
                var nextGetColor = 0
                var lastColor = ""

                // '§' is followed by one color code, '\u00A8' by six hex digits
                for (c in content.toCharArray()) {
                    if(nextGetColor == -1) {
                        // The check is for 'R' because content was uppercased. Reset clears the
                        // override so colorContent applies again.
                        lastColor = if (c == 'R') "" else "§$c"
                        nextGetColor = 0
                        continue
                    }

                    if(nextGetColor > 0) {
                        if(nextGetColor == 6) lastColor = "\u00A8"

                        lastColor += c

                        nextGetColor--
                        continue
                    }

                    if(c == '§') {
                        nextGetColor = -1
                        continue
                    }

                    if(c == '\u00A8') {
                        nextGetColor = 6
                        continue
                    }

                    if (c == '\n') {
                        // At the default lineHeight and scale, y moves down by 2.5 + 13 = 15.5.
                        nextSymbolY += lineScale + scaleSizeY

                        maxSymbolX = max(maxSymbolX, nextSymbolX)
                        nextSymbolX = 0.0

                        continue
                    }

                    val data = UIEngine.symbolsData[c] ?: SymbolData(32, 32, 6.0)

                    // index picks the column and line picks the row of 26-unit cells. Dividing by
                    // 858 normalizes the value: index 3 gives 78/858 ≈ 0.091.
                    val charX = data.index * 26.0
                    val charY = data.line * 26.0

                    val sizeX = data.symbolSize
                    val sizeY = 26.0

                    val scaleSizeX = sizeX * realScale.x

                    val fromX = if (charX <= 0.0) 0.0 else charX / 858.0
                    val fromY = if (charY <= 0.0) 0.0 else charY / 858.0

                    val fromV2 = V2(fromX, fromY)
                    // The width comes from symbolSize, so a narrow glyph samples only the left
                    // part of its cell.
                    val sizeV2 = V2(sizeX / 858.0, sizeY / 858.0)

                    // Spacing goes only between glyphs on the same line, never before the first
                    // one. It is 1.0 at scale 1.
                    if (nextSymbolX != 0.0) nextSymbolX += spacing

                    var red = colorContent.red
                    var green = colorContent.green
                    var blue = colorContent.blue
                    val alpha = colorContent.alpha

                    // A color code replaces only RGB; the alpha always comes from colorContent.
                    if(lastColor.isNotEmpty()) {
                        val localLast = lastColor.lowercase()

                        var colorLast = colorContent

                        if(lastColor.startsWith("§")) colorLast = localLast.minecraftColor()

                        if(lastColor.startsWith("\u00A8")) colorLast = localLast.replace("\u00A8", "").hex()

                        red = colorLast.red
                        green = colorLast.green
                        blue = colorLast.blue
                    }

                    // UV coordinates are passed scaled by 2^30
                    drawTextures(
                        vertexBuffer,
                        nextSymbolX,
                        nextSymbolY,
                        scaleSizeX,
                        scaleSizeY,
                        u = fromV2.x * 1.073741824E9,
                        v = fromV2.y * 1.073741824E9,
                        uw = sizeV2.x * 1.073741824E9,
                        vh = sizeV2.y * 1.073741824E9,
                        r = red,
                        g = green,
                        b = blue,
                        a = alpha,
                        shadow = shadow
                    )

                    nextSymbolX += scaleSizeX
                }

                tessellate.draw()

                GlStateManager.depthMask(true)
                GlStateManager.enableTexture2D()
                GlStateManager.disableBlend()

                // The shadow adds realScale.x to the width, which matches the offset drawTextures
                // applies.
                val xShadow = if (shadow) realScale.x else 0.0

                if (size.x != max(maxSymbolX, nextSymbolX) + xShadow) {
                     size.x = max(maxSymbolX, nextSymbolX) + xShadow
                }

                // The height is the top of the last line plus one glyph height, so a single line
                // at scale 1 is 13.
                if (size.y != nextSymbolY + scaleSizeY) {
                    size.y = nextSymbolY + scaleSizeY
                }
                return@afterRender
            }

            if (size.x != 0.0) size.x = 0.0
            if (size.y != 0.0) size.y = 0.0
        }
    }

    /**
     * Emits one quad for a glyph, preceded by a darker offset copy when shadow is set. The UVs
     * arrive scaled by 2^30 and are multiplied back by 2^-30 here.
     */
    private fun drawTextures(
        vertexBuffer: BufferBuilder,
        x: Double,
        y: Double,
        xw: Double,
        yh: Double,
        u: Double,
        v: Double,
        uw: Double,
        vh: Double,
        r: Int,
        g: Int,
        b: Int,
        a: Double,
        shadow: Boolean = false
    ) {
        // Maps alpha from 0..1 to 0..255.
        val alpha = (a * 255.0).roundToInt()

        if (shadow) {
            // Integer division dims each channel to about a quarter: 255 becomes 255 - 15*12 = 75.
            val red = r - r / 16 * 12
            val green = g - g / 16 * 12
            val blue = b - b / 16 * 12

            // The same offset, half the x scale, is applied to both x and y.
            val shadowOffset = scaleContent.x / 2.0

            // Corners go bottom-left, bottom-right, top-right, top-left. The shadow quad is queued
            // first so the glyph is drawn after it in the batch.
            vertexBuffer.pos(x + shadowOffset, y + yh + shadowOffset, 0.0)
                .tex(u * 9.313225746154785e-10, (v + vh) * 9.313225746154785e-10)
                .color(red, green, blue, alpha)
                .endVertex()

            vertexBuffer.pos(x + xw + shadowOffset, y + yh + shadowOffset, 0.0)
                .tex((u + uw) * 9.313225746154785e-10, (v + vh) * 9.313225746154785e-10)
                .color(red, green, blue, alpha)
                .endVertex()

            vertexBuffer.pos(x + xw + shadowOffset, y + shadowOffset, 0.0)
                .tex((u + uw) * 9.313225746154785e-10, v * 9.313225746154785e-10)
                .color(red, green, blue, alpha)
                .endVertex()

            vertexBuffer.pos(x + shadowOffset, y + shadowOffset, 0.0)
                .tex(u * 9.313225746154785e-10, v * 9.313225746154785e-10)
                .color(red, green, blue, alpha)
                .endVertex()
        }

        // The main quad uses the same corner order and UVs, with no offset.
        vertexBuffer.pos(x, y + yh, 0.0)
            .tex(u * 9.313225746154785e-10, (v + vh) * 9.313225746154785e-10)
            .color(r, g, b, alpha)
            .endVertex()

        vertexBuffer.pos(x + xw, y + yh, 0.0)
            .tex((u + uw) * 9.313225746154785e-10, (v + vh) * 9.313225746154785e-10)
            .color(r, g, b, alpha)
            .endVertex()

        vertexBuffer.pos(x + xw, y, 0.0)
            .tex((u + uw) * 9.313225746154785e-10, v * 9.313225746154785e-10)
            .color(r, g, b, alpha)
            .endVertex()

        vertexBuffer.pos(x, y, 0.0)
            .tex(u * 9.313225746154785e-10, v * 9.313225746154785e-10)
            .color(r, g, b, alpha)
            .endVertex()
    }
}
