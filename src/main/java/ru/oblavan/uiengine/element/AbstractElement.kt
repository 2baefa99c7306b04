package ru.oblavan.uiengine.element

import dev.xdark.clientapi.opengl.GlStateManager
import org.lwjgl.opengl.GL11
import ru.oblavan.uiengine.ClickEvent
import ru.oblavan.uiengine.eventloop.record
import ru.oblavan.uiengine.eventloop.recording
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.MouseButton
import ru.oblavan.uiengine.utility.V3
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class Rotation {
    /** The turn about the placement point, in radians as the callers set it (Math.PI turns it over). */
    var radians = 0.0
        set(value) { if (recording == null) field = value else record(this, 0, field, value) { radians = it } }
}

/**
 * An element sits in its parent at align × parent size + offset, with origin × its own size on
 * that point; scale and rotation turn about that point and offset.z orders drawing. Its V3 and
 * Color properties are its own objects: assigning one copies the components in (so inside an
 * animate block they move), and a shared constant given to it is never changed through it.
 */
abstract class AbstractElement {
    var align = V3()
        set(value) = field.take(value)
    var origin = V3()
        set(value) = field.take(value)
    var offset = V3()
        set(value) = field.take(value)
    open var size = V3()
        set(value) = field.take(value)
    var scale = V3(1.0, 1.0, 1.0)
        set(value) = field.take(value)
    val rotation = Rotation()
    var color = Color(0, 0, 0, 0.0)
        set(value) = field.take(value)
    var enabled = true
    var hovered = false
        internal set
    /** Children are clipped to this element's bounds. */
    var mask = false
    /** Off: the element's own shape is not painted (a mask that only clips). */
    var colorMask = true
    val children = mutableListOf<AbstractElement>()
    /** Gets every press and release while this element is the foremost hovered one. */
    var onClick: (ClickEvent.() -> Unit)? = null

    private var leftClick: (() -> Unit)? = null
    private var rightClick: (() -> Unit)? = null
    private val clicks: ClickEvent.() -> Unit = {
        if (down) when (button) {
            MouseButton.LEFT -> leftClick?.invoke()
            MouseButton.RIGHT -> rightClick?.invoke()
            else -> {}
        }
    }
    private val hoverBlocks = mutableListOf<AbstractElement.() -> Unit>()
    private val beforeBlocks = mutableListOf<() -> Unit>()
    private val afterBlocks = mutableListOf<() -> Unit>()

    fun addChild(child: AbstractElement) {
        children.add(child)
    }

    fun removeChild(child: AbstractElement) {
        children.remove(child)
    }

    operator fun <T : AbstractElement> T.unaryPlus(): T = this@AbstractElement.plus(this)

    operator fun <T : AbstractElement> plus(child: T): T {
        addChild(child)
        return child
    }

    fun beforeRender(block: () -> Unit) {
        beforeBlocks += block
    }

    fun afterRender(block: () -> Unit) {
        afterBlocks += block
    }

    /** Runs, with this element as receiver, whenever hovered changes. */
    fun onHover(block: AbstractElement.() -> Unit) {
        hoverBlocks += block
    }

    fun onLeftClick(block: () -> Unit) {
        leftClick = block
        onClick = clicks
    }

    fun onRightClick(block: () -> Unit) {
        rightClick = block
        onClick = clicks
    }

    internal fun hover(now: Boolean) {
        hovered = now
        hoverBlocks.toList().forEach { it() }
    }

    protected open fun paint() {}

    internal open fun beforeDraw() {}

    internal open fun drawOrder(): List<AbstractElement> = children

    internal fun render(frame: Frame, parent: Affine, parentWidth: Double, parentHeight: Double, clip: Box?) {
        if (!enabled) return
        beforeDraw()
        val x = align.x * parentWidth + offset.x
        val y = align.y * parentHeight + offset.y
        val place = parent.place(x, y, rotation.radians, scale.x, scale.y, origin.x * size.x, origin.y * size.y)
        if (place.covers(frame.mouseX, frame.mouseY, size.x, size.y) && clip?.contains(frame.mouseX, frame.mouseY) != false)
            frame.hovered += this

        GlStateManager.pushMatrix()
        GlStateManager.translate(x, y, offset.z)
        GlStateManager.rotate(Math.toDegrees(rotation.radians).toFloat(), 0f, 0f, 1f)
        GlStateManager.scale(scale.x, scale.y, 1.0)
        GlStateManager.translate(-origin.x * size.x, -origin.y * size.y, 0.0)
        runAll(beforeBlocks)
        paint()
        val inner = if (mask) place.bounds(size.x, size.y).intersect(clip).also { frame.scissor(it) } else clip
        drawOrder().sortedBy { it.offset.z }.forEach { it.render(frame, place, size.x, size.y, inner) }
        if (mask) frame.scissor(clip)
        runAll(afterBlocks)
        GlStateManager.popMatrix()
    }

    private fun runAll(blocks: List<() -> Unit>) {
        var i = 0
        while (i < blocks.size) blocks[i++]()
    }
}

/** One drawn frame of a Context2D: the pointer in GUI units and what lies under it. */
internal class Frame(val mouseX: Double, val mouseY: Double, private val scaleFactor: Int, private val windowHeight: Int) {
    val hovered = mutableListOf<AbstractElement>()

    fun scissor(box: Box?) {
        if (box == null) return GL11.glDisable(GL11.GL_SCISSOR_TEST)
        GL11.glEnable(GL11.GL_SCISSOR_TEST)
        GL11.glScissor(
            (box.x0 * scaleFactor).toInt(), (windowHeight - box.y1 * scaleFactor).toInt(),
            (max(0.0, box.x1 - box.x0) * scaleFactor).toInt(), (max(0.0, box.y1 - box.y0) * scaleFactor).toInt()
        )
    }
}

internal class Box(val x0: Double, val y0: Double, val x1: Double, val y1: Double) {
    fun contains(x: Double, y: Double) = x in x0..x1 && y in y0..y1
    fun intersect(other: Box?) =
        if (other == null) this else Box(max(x0, other.x0), max(y0, other.y0), min(x1, other.x1), min(y1, other.y1))
}

/** Maps local (x, y) to GUI units: (a x + c y + e, b x + d y + f). */
internal class Affine(val a: Double, val b: Double, val c: Double, val d: Double, val e: Double, val f: Double) {
    /** This followed by: translate to (x, y), rotate, scale, then shift the origin point back. */
    fun place(x: Double, y: Double, angle: Double, sx: Double, sy: Double, ox: Double, oy: Double): Affine {
        val la = cos(angle) * sx
        val lb = sin(angle) * sx
        val lc = -sin(angle) * sy
        val ld = cos(angle) * sy
        val le = x - la * ox - lc * oy
        val lf = y - lb * ox - ld * oy
        return Affine(a * la + c * lb, b * la + d * lb, a * lc + c * ld, b * lc + d * ld, a * le + c * lf + e, b * le + d * lf + f)
    }

    fun covers(x: Double, y: Double, width: Double, height: Double): Boolean {
        val det = a * d - b * c
        val dx = x - e
        val dy = y - f
        val lx = (d * dx - c * dy) / det
        val ly = (a * dy - b * dx) / det
        return lx in 0.0..width && ly in 0.0..height
    }

    fun bounds(width: Double, height: Double): Box {
        val xs = listOf(e, a * width + e, c * height + e, a * width + c * height + e)
        val ys = listOf(f, b * width + f, d * height + f, b * width + d * height + f)
        return Box(xs.min(), ys.min(), xs.max(), ys.max())
    }

    companion object {
        val IDENTITY = Affine(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
    }
}
