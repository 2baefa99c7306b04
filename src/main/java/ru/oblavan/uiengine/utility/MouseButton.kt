package ru.oblavan.uiengine.utility

/** Ordinals are LWJGL's button indices. */
enum class MouseButton {
    LEFT, RIGHT, MIDDLE;

    companion object {
        val VALUES = values()
    }
}
