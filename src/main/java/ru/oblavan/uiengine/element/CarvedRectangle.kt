package ru.oblavan.uiengine.element

import ru.oblavan.uiengine.eventloop.record
import ru.oblavan.uiengine.eventloop.recording
import ru.oblavan.uiengine.utility.Color

/**
 * A rectangle whose corners are cut by carveSize (the two bottom ones can stay square), with an
 * outline of outLineSize in outLineColor inside its size.
 */
open class CarvedRectangle() : RectangleElement() {
    constructor(setup: CarvedRectangle.() -> Unit) : this() {
        setup()
    }

    var carveSize = 0.0
    var outLineSize = 0.0
        set(value) { if (recording == null) field = value else record(this, 0, field, value) { outLineSize = it } }
    var outLineColor = Color(0, 0, 0, 0.0)
        set(value) = field.take(value)
    var disableBottomLeftCarved = false
    var disableBottomRightCarved = false

    override fun paint() {
        if (!colorMask) return
        val line = outLineSize
        val inner = outline(line, line, size.x - line, size.y - line)
        if (line > 0) {
            val outer = outline(0.0, 0.0, size.x, size.y)
            val ring = DoubleArray(outer.size * 2 + 4)
            for (i in 0..outer.size / 2) {
                val j = i % (outer.size / 2) * 2
                ring[i * 4] = outer[j]
                ring[i * 4 + 1] = outer[j + 1]
                ring[i * 4 + 2] = inner[j]
                ring[i * 4 + 3] = inner[j + 1]
            }
            fill(5, outLineColor, *ring)
        }
        fill(6, color, *inner)
    }

    /** The eight corner points, clockwise from the top left; a square corner repeats its point. */
    private fun outline(x0: Double, y0: Double, x1: Double, y1: Double): DoubleArray {
        val c = carveSize
        val right = if (disableBottomRightCarved) 0.0 else c
        val left = if (disableBottomLeftCarved) 0.0 else c
        return doubleArrayOf(
            x0 + c, y0, x1 - c, y0, x1, y0 + c, x1, y1 - right,
            x1 - right, y1, x0 + left, y1, x0, y1 - left, x0, y0 + c
        )
    }
}
