/*
 * Paints rectangles and flat shapes through the client tessellator. RectangleElement draws its
 * size as a plain fill when no texture is set, and otherwise the bound texture tinted by its
 * colour. fill is the shared flat-colour path, which CarvedRectangle also uses.
 */
package ru.oblavan.uiengine.element

import dev.xdark.clientapi.opengl.GlStateManager
import dev.xdark.clientapi.render.DefaultVertexFormats
import dev.xdark.clientapi.resource.ResourceLocation
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.Color

/** A rectangle of its size, filled with its colour, or the texture tinted by it. */
open class RectangleElement() : AbstractElement() {
    constructor(setup: RectangleElement.() -> Unit) : this() {
        setup()
    }

    var textureLocation: ResourceLocation? = null

    override fun paint() {
        if (!colorMask) return
        val texture = textureLocation ?: return fill(7, color, 0.0, 0.0, size.x, 0.0, size.x, size.y, 0.0, size.y)
        val tessellator = UIEngine.clientApi.tessellator()
        val buffer = tessellator.bufferBuilder
        val argb = color.argb
        GlStateManager.enableBlend()
        GlStateManager.enableTexture2D()
        UIEngine.clientApi.renderEngine().bindTexture(texture)
        buffer.begin(7, DefaultVertexFormats.POSITION_TEX_COLOR)
        // Each corner's texture coordinate equals its 0/1 factor, so the whole texture stretches
        // over size.
        for ((x, y) in listOf(0 to 1, 1 to 1, 1 to 0, 0 to 0))
            buffer.pos(x * size.x, y * size.y, 0.0).tex(x.toDouble(), y.toDouble())
                .color(argb shr 16 and 255, argb shr 8 and 255, argb and 255, argb ushr 24).endVertex()
        tessellator.draw()
    }
}

/** Draws the shape given by x, y pairs in one colour; a transparent colour draws nothing. */
internal fun fill(mode: Int, color: Color, vararg points: Double) {
    val argb = color.argb
    // The alpha byte is rounded, so a small alpha also skips drawing: alpha 0.001 gives 0.255,
    // which rounds to 0.
    if (argb ushr 24 == 0) return
    val tessellator = UIEngine.clientApi.tessellator()
    val buffer = tessellator.bufferBuilder
    GlStateManager.enableBlend()
    GlStateManager.disableTexture2D()
    buffer.begin(mode, DefaultVertexFormats.POSITION_COLOR)
    // Points are read as x, y pairs, so their count must be even.
    for (i in points.indices step 2)
        buffer.pos(points[i], points[i + 1], 0.0).color(argb shr 16 and 255, argb shr 8 and 255, argb and 255, argb ushr 24).endVertex()
    tessellator.draw()
    // Texturing is switched back on for the textured and text draws that follow.
    GlStateManager.enableTexture2D()
}
