package ru.oblavan.uiengine.element.switchs

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3

enum class SwitchType { ON, OFF }

/**
 * A 13-wide knob in a 26-wide track: blue with a tick at the right when on, red with a cross at
 * the left when off. click runs on a left click.
 */
class SwitchElement : CarvedRectangle() {
    var click: (() -> Unit)? = null

    private val mark = TextElement().apply {
        align = CENTER
        origin = CENTER
        offset = V3(1.5, 0.0)
    }
    private val knob = +CarvedRectangle().apply {
        carveSize = 2.0
        size = V3(13.0, 13.0)
        +mark
    }

    init {
        carveSize = 2.0
        size = V3(26.0, 13.0)
        show(false)
        onLeftClick { click?.invoke() }
    }

    fun changeType(type: SwitchType) {
        animate(0.13, Easings.CIRC_OUT) { show(type == SwitchType.ON) }
    }

    private fun show(on: Boolean) {
        val palette = if (on) ColorButton.BLUE else ColorButton.RED
        mark.content = if (on) "\ue389" else "\ue0ec"
        color = palette.color
        color.alpha = 0.28
        knob.color = palette.color
        knob.align = if (on) RIGHT else LEFT
        knob.origin = if (on) RIGHT else LEFT
    }
}
