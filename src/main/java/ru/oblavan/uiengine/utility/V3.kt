package ru.oblavan.uiengine.utility

import ru.oblavan.uiengine.eventloop.record
import ru.oblavan.uiengine.eventloop.recording

/**
 * A mutable point or size. Inside an animate block each component moves from its old value to the
 * new one instead of jumping.
 */
class V3(x: Double = 0.0, y: Double = 0.0, z: Double = 0.0) {
    var x = x
        set(value) { if (recording == null) field = value else record(this, 0, field, value) { x = it } }
    var y = y
        set(value) { if (recording == null) field = value else record(this, 1, field, value) { y = it } }
    var z = z
        set(value) { if (recording == null) field = value else record(this, 2, field, value) { z = it } }

    /** Elements keep their own V3 and take the components of what they are given. */
    internal fun take(other: V3) {
        x = other.x
        y = other.y
        z = other.z
    }

    override fun equals(other: Any?) = other is V3 && other.x == x && other.y == y && other.z == z
    override fun hashCode() = (x.hashCode() * 31 + y.hashCode()) * 31 + z.hashCode()
    override fun toString() = "V3($x, $y, $z)"
}

data class V2(val x: Double, val y: Double)

val TOP_LEFT = V3(0.0, 0.0)
val TOP = V3(0.5, 0.0)
val TOP_RIGHT = V3(1.0, 0.0)
val LEFT = V3(0.0, 0.5)
val CENTER = V3(0.5, 0.5)
val RIGHT = V3(1.0, 0.5)
val BOTTOM_LEFT = V3(0.0, 1.0)
val BOTTOM = V3(0.5, 1.0)
val BOTTOM_RIGHT = V3(1.0, 1.0)
