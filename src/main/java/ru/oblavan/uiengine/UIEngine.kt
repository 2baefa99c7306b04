package ru.oblavan.uiengine

/**
 * Compile-time constant, so dependent code inlines it and must be recompiled after changes.
 */
const val namespace = "cache/ui-engine"
