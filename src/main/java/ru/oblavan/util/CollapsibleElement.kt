package ru.oblavan.util

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3

/**
 * A card with a title header; a click on the header toggles expanded, and content is shown below
 * the header only while expanded. The card's height follows: the header alone, or the header, the
 * content and 7 of padding.
 */
class CollapsibleElement(title: String) : CarvedRectangle() {

    val content = Flex().apply {
        flexDirection = FlexDirection.DOWN
        align = TOP_LEFT; origin = TOP_LEFT
        offset = V3(7.0, HEADER)
    }

    private val arrow = TextElement().apply {
        content = "▲"
        align = RIGHT; origin = RIGHT
        offset.x = -7.0
    }

    var expanded = true
        set(value) {
            field = value
            content.enabled = value
            arrow.content = if (value) "▲" else "▼"
            resize()
        }

    init {
        carveSize = 2.0; outLineSize = 1.0
        color = BLUE_28; outLineColor = BLUE_28
        size = V3(186.0, HEADER)

        +RectangleElement().apply {
            size = V3(186.0, HEADER)
            +TextElement().apply {
                content = title
                align = LEFT; origin = LEFT
                offset.x = 7.0
            }
            +arrow
            onLeftClick { expanded = !expanded }
        }
        +content

        // Rows may be added to content at any time, so the height is checked before each draw.
        beforeRender { resize() }
    }

    private fun resize() {
        if (expanded) content.update()
        size.y = if (expanded) HEADER + content.size.y + 7.0 else HEADER
    }

    private companion object {
        const val HEADER = 27.0
    }
}
