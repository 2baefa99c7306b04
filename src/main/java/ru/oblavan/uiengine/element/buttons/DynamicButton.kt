package ru.oblavan.uiengine.element.buttons

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.V3

/**
 * A 19-high button with its text centred, dynamicSizeX wide (the text plus padding until that is
 * set), coloured from its palette: normal, hover, select and disable. Disable changes only the
 * look; the click handlers still run.
 */
class DynamicButton(text: String, private val colorButton: ColorButton) : CarvedRectangle() {
    constructor(text: String, colorButton: ColorButton, setup: DynamicButton.() -> Unit) : this(text, colorButton) {
        setup()
    }

    private val label = +TextElement().apply {
        content = text
        align = CENTER
        origin = CENTER
    }

    var text: String
        get() = label.content
        set(value) {
            label.content = value
        }
    var dynamicSizeX = label.size.x + 14
        set(value) {
            field = value
            size.x = value
        }
    /** An icon glyph alone sits half a pixel right of the text centre. */
    var onlyEmoji = false
        set(value) {
            field = value
            label.offset.x = if (value) 0.5 else 0.0
        }
    var select = false
        set(value) {
            if (field == value) return
            field = value
            restyle()
        }
    var disable = false
        set(value) {
            if (field == value) return
            field = value
            restyle()
        }

    init {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(dynamicSizeX, 19.0)
        color = colorButton.color
        outLineColor = colorButton.outLineColor
        onHover { restyle() }
    }

    private fun restyle() {
        animate(0.13, Easings.CIRC_OUT) {
            color = when {
                disable -> colorButton.colorDisable
                select -> colorButton.colorSelect
                hovered -> colorButton.colorHover
                else -> colorButton.color
            }
            outLineColor = when {
                disable -> colorButton.outLineColorDisable
                select -> colorButton.outLineColorSelect
                hovered -> colorButton.outLineColorHover
                else -> colorButton.outLineColor
            }
        }
    }
}
