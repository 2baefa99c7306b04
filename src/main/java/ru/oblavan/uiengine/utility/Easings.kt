package ru.oblavan.uiengine.utility

import kotlin.math.pow
import kotlin.math.sqrt

/** Maps the elapsed share of an animation (0..1) to the share of the way travelled. */
enum class Easings(val ease: (Double) -> Double) {
    NONE({ it }),
    QUAD_OUT({ 1 - (1 - it).pow(2) }),
    QUAD_BOTH({ if (it < 0.5) 2 * it * it else 1 - (2 - 2 * it).pow(2) / 2 }),
    CIRC_OUT({ sqrt(1 - (it - 1).pow(2)) }),
    CIRC_IN({ 1 - sqrt(1 - it * it) })
}
