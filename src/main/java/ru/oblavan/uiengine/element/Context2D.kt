package ru.oblavan.uiengine.element

import org.lwjgl.input.Mouse
import org.lwjgl.opengl.Display
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.V3

/**
 * A root drawn by transformAndRender(). Built with a zero size it spans the scaled screen until a
 * size is assigned.
 */
open class Context2D(size: V3) : RectangleElement() {
    private var spansScreen = size.x == 0.0 && size.y == 0.0
    private var lastHovered = listOf<AbstractElement>()

    override var size: V3
        get() = super.size
        set(value) {
            spansScreen = false
            super.size = value
        }

    /** The topmost element under the pointer that takes clicks, as of the last drawn frame. */
    var foremostHovered: AbstractElement? = null
        get() = if (enabled) field else null
        private set

    init {
        super.size = size
    }

    /**
     * Draws the tree and works out hover: from LWJGL's mouse, every drawn element under the pointer
     * and inside every mask above it is hovered.
     */
    fun transformAndRender() {
        if (!enabled) return
        val resolution = UIEngine.clientApi.resolution()
        val width = resolution.scaledWidth_double
        val height = resolution.scaledHeight_double
        if (spansScreen) {
            super.size.x = width
            super.size.y = height
        }
        val factor = resolution.scaleFactor
        val windowHeight = Display.getHeight()
        val frame = Frame(Mouse.getX().toDouble() / factor, (windowHeight - Mouse.getY()).toDouble() / factor, factor, windowHeight)
        render(frame, Affine.IDENTITY, width, height, null)
        frame.scissor(null)
        foremostHovered = frame.hovered.lastOrNull { it.onClick != null }
        lastHovered.filter { it !in frame.hovered }.forEach { it.hover(false) }
        frame.hovered.filter { !it.hovered }.forEach { it.hover(true) }
        lastHovered = frame.hovered
    }
}
