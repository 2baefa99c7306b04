package ru.oblavan.uiengine.utility

import ru.oblavan.uiengine.element.AbstractElement
import kotlin.math.max

enum class FlexDirection(val horizontal: Boolean, val backward: Boolean) {
    RIGHT(true, false), LEFT(true, true), DOWN(false, false), UP(false, true)
}

val DOWN = FlexDirection.DOWN

/**
 * Lays out every child, enabled or not, one after another along flexDirection with flexSpacing
 * between them; the child's align and origin still place it across that axis. Its size follows
 * the content, except that with overflowWrap the width (or height, going down) is the line length
 * at which a new line starts.
 */
class Flex() : AbstractElement() {
    constructor(setup: Flex.() -> Unit) : this() {
        setup()
    }

    var flexDirection = FlexDirection.RIGHT
    var flexSpacing = 0.0
    var isReversed = false
    /** Children laid out earlier are drawn over later ones (after offset.z). */
    var layering = false
    /** Lays out before each draw. */
    var autoUpdate = true
    var overflowWrap = false

    private val order get() = if (isReversed) children.asReversed() else children

    override fun beforeDraw() {
        if (autoUpdate) update()
    }

    override fun drawOrder() = if (layering) order.asReversed() else children

    fun update() {
        val across = flexDirection.horizontal
        val items = order.toList()
        val limit = if (across) size.x else size.y
        val along = DoubleArray(items.size)
        val lines = DoubleArray(items.size)
        var at = 0.0
        var line = 0.0
        var lineSize = 0.0
        var length = 0.0
        items.forEachIndexed { i, child ->
            val own = if (across) child.size.x else child.size.y
            if (overflowWrap && at > 0 && at + own > limit) {
                line += lineSize + flexSpacing
                at = 0.0
                lineSize = 0.0
            }
            along[i] = at
            lines[i] = line
            at += own + flexSpacing
            length = max(length, at - flexSpacing)
            lineSize = max(lineSize, if (across) child.size.y else child.size.x)
        }
        val main = if (overflowWrap) limit else length
        val breadth = line + lineSize
        if (across) {
            size.x = main
            size.y = breadth
        } else {
            size.x = breadth
            size.y = main
        }
        items.forEachIndexed { i, child ->
            val own = if (across) child.size.x else child.size.y
            val start = if (flexDirection.backward) main - along[i] - own else along[i]
            if (across) {
                child.offset.x = start + child.origin.x * own - child.align.x * size.x
                if (overflowWrap) child.offset.y = lines[i] + child.origin.y * child.size.y - child.align.y * size.y
            } else {
                child.offset.y = start + child.origin.y * own - child.align.y * size.y
                if (overflowWrap) child.offset.x = lines[i] + child.origin.x * child.size.x - child.align.x * size.x
            }
        }
    }
}
