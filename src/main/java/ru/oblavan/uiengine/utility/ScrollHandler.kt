package ru.oblavan.uiengine.utility

import org.lwjgl.input.Mouse
import ru.oblavan.uiengine.eventloop.animate
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * Scrolls a Flex inside a masked parent that shows sizeYMain of it: the flex's offset.y stays
 * within [sizeYMain - content height, 0].
 */
class ScrollHandler(private val flex: Flex) {
    var sizeYMain = 0.0
    var scrollPosition = 0.0
        private set

    /** Takes the wheel movement since the last read; each read that moved scrolls one step. */
    fun update() {
        val wheel = Mouse.getDWheel()
        if (wheel != 0) position(scrollPosition + sign(wheel.toDouble()) * STEP, true)
    }

    fun startPosition(animate: Boolean) = position(0.0, animate)

    fun position(y: Double, animate: Boolean) {
        flex.update()
        scrollPosition = y.coerceIn(min(0.0, sizeYMain - flex.size.y), 0.0)
        if (animate) flex.animate(0.13, Easings.CIRC_OUT) { offset.y = scrollPosition }
        else flex.offset.y = scrollPosition
        updateEnabled()
    }

    /**
     * Enables the children that lie in view, at the flex's current offset or at the scroll
     * target, and disables the rest.
     */
    fun updateEnabled() {
        flex.update()
        val from = -max(flex.offset.y, scrollPosition)
        val to = -min(flex.offset.y, scrollPosition) + sizeYMain
        flex.children.forEach {
            val top = it.align.y * flex.size.y + it.offset.y - it.origin.y * it.size.y
            it.enabled = top < to && top + it.size.y > from
        }
    }

    private companion object {
        const val STEP = 20.0
    }
}
