package ru.oblavan.uiengine.eventloop

import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.AbstractElement
import ru.oblavan.uiengine.utility.Easings

/** A block to run on the game thread once the client's clock reaches time (ms). */
class Task internal constructor(internal val time: Long, internal val action: () -> Unit)

/** What animate returns: the element and when its step ends, for thenAnimate to follow. */
class Animation<T : AbstractElement> internal constructor(internal val element: T, internal val end: Long)

internal class Recording(val start: Long, val millis: Long, val easing: Easings)

private class Tween(
    val owner: Any, val slot: Int, val from: Double, val to: Double,
    val recording: Recording, val apply: (Double) -> Unit
)

/** Set while an animate block runs; the V3, Color and element setters then call record. */
internal var recording: Recording? = null
private val tweens = ArrayList<Tween>()
private val tasks = ArrayList<Task>()

/** A value assigned inside an animate block: it moves there over the step, replacing any running move. */
internal fun record(owner: Any, slot: Int, from: Double, to: Double, apply: (Double) -> Unit) {
    tweens.removeAll { it.owner === owner && it.slot == slot }
    tweens += Tween(owner, slot, from, to, recording!!, apply)
}

internal fun at(time: Long, action: () -> Unit) = Task(time, action).also { tasks += it }

/**
 * Moves every value assigned in block (on whatever element) from its old value to the new one over
 * seconds; other assignments in the block apply at once.
 */
fun <T : AbstractElement> T.animate(seconds: Double, easing: Easings = Easings.NONE, block: T.() -> Unit) =
    step(this, UIEngine.now(), seconds, easing, block)

/** Runs block as a further step once the step before it has ended. */
fun <T : AbstractElement> Animation<T>.thenAnimate(seconds: Double, easing: Easings = Easings.NONE, block: T.() -> Unit): Animation<T> {
    at(end) { step(element, end, seconds, easing, block) }
    return Animation(element, end + (seconds * 1000).toLong())
}

private fun <T : AbstractElement> step(element: T, start: Long, seconds: Double, easing: Easings, block: T.() -> Unit): Animation<T> {
    val millis = (seconds * 1000).toLong()
    val outer = recording
    recording = Recording(start, millis, easing)
    try {
        element.block()
    } finally {
        recording = outer
    }
    return Animation(element, start + millis)
}

/** Called each game tick: moves the running values, then runs the tasks that are due, in time order. */
internal fun tick(now: Long) {
    tweens.toList().forEach {
        val r = it.recording
        val progress = if (r.millis <= 0) 1.0 else ((now - r.start).toDouble() / r.millis).coerceIn(0.0, 1.0)
        if (progress >= 1.0) tweens.remove(it)
        it.apply(if (progress >= 1.0) it.to else it.from + (it.to - it.from) * r.easing.ease(progress))
    }
    val due = tasks.filter { it.time <= now }.sortedBy { it.time }
    tasks.removeAll(due)
    due.forEach {
        try {
            it.action()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
