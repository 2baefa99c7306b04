/*
 * A dropdown widget: a header bar that toggles a list of options shown in a scrollable,
 * height-capped area beneath it. Every change flows through the `expanded` setter. Expanding
 * builds one row per option and collapsing removes them. Both recompute the visible list height,
 * update the scroll handler and animate the outer height, header colors and arrow. Picking a row
 * sets `textHeader`, collapses the list and fires `clickContent`, and a global mouse handler
 * collapses the list on left presses outside the widget.
 */
package ru.oblavan.uiengine.element

import dev.xdark.clientapi.event.input.MousePress
import kotlin.math.min
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.registerHandler
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.V3

class DropElement(
    contentHeader: String,
    val sizeX: Double,
    colorButton: ColorButton,
    var contentSelect: List<String>,
) : CarvedRectangle() {

    private var colorMain            = colorButton.color
    private var colorHover           = colorButton.colorHover
    private var colorSelect          = colorButton.colorSelect
    private var outLineColorMain     = colorButton.outLineColor
    private var outLineColorHover    = colorButton.outLineColorHover
    private var dropMainColor        = colorButton.dropMainColor

    var clickContent: (() -> Unit)? = null
    var hoverContent: ((Boolean) -> Unit)? = null

    var expanded: Boolean = false
        set(value) {
            if (value) {
                // Rows are rebuilt on each expansion, so the highlight always matches the current
                // `textHeader`: the selected option gets `colorSelect`, while the others start
                // with zero alpha.
                contentSelect.forEach { option ->
                    content + CarvedRectangle().apply {
                        enabled = false
                        carveSize = 2.0
                        size = V3(sizeX - 2.0, 19.0)
                        color = if (textHeader == option) colorSelect else colorHover
                        if (textHeader != option) if (!hovered) color.alpha = 0.0
                        +TextElement().apply {
                            content = option
                            origin  = LEFT
                            align   = LEFT
                            offset = V3(7.0, 0.0)
                        }
                        onHover {
                            // The selected row stays highlighted, so only the other rows fade in
                            // and out on hover.
                            if (textHeader == option) return@onHover
                            animate(0.13) {
                                this.color.alpha = if (this.hovered) 1.0 else 0.0
                            }
                        }
                        onLeftClick {
                            if (textHeader == option) return@onLeftClick
                            if (!expanded) return@onLeftClick
                            // The header text is changed before collapsing, so `clickContent` runs
                            // after both the new value and the collapsed state are in place.
                            textHeader = option
                            expanded = false
                            clickContent?.invoke()
                        }
                    }
                }
            } else content.children.clear()
            // The Flex lays out its rows here so that `content.size.y` holds their total height
            // before it is read.
            content.update()
            // The visible height is capped at `maxSizeYScroll` (177). For example, 12 rows at 19
            // each give 228, so 177 is shown and the rest scrolls.
            val contentSizeY = min(content.size.y, maxSizeYScroll)
            contentRoot.size.x = sizeX - 2.0
            scrollHandler.sizeYMain = contentSizeY
            scrollHandler.updateEnabled()
            // With 3 rows this gives 19 + 57 + 1 = 77. When collapsing, only the 19-high header
            // remains.
            val sizeY = headers.size.y + if (value) contentSizeY + 1.0 else 0.0
            animate(0.13, Easings.CIRC_OUT) {
                this.size.y = sizeY
                if (value) {
                    headers.color = colorSelect
                    headers.outLineColor = colorMain
                } else if (headers.hovered) {
                    headers.color = colorHover
                    headers.outLineColor = outLineColorHover
                } else {
                    headers.color = colorMain
                    headers.outLineColor = outLineColorMain
                }
                contentRoot.size.y = if (value) contentSizeY else 0.0

                arrowHolder.offset = if (value) V3(-6.0, 0.5) else V3(-8.0, -0.5)
                // The arrow has rotation 0 when expanded and π when collapsed, and its offset
                // changes by a small amount together with it.
                arrow.rotation.radians = if (value) 0.0 else Math.PI
            }
            field = value
        }
    var textHeader: String = contentHeader
        set(value) {
            textHeaderElement.content = value
            field = value
        }
    /**
     * This value is read only inside the `expanded` setter, so a change takes effect on the next
     * toggle.
     */
    var maxSizeYScroll = 177.0

    private val content = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 0.0
        align = TOP
        origin = TOP
    }
    private val scrollHandler = ScrollHandler(content)
    /**
     * The list area starts 19 below the top, right under the header. Its height animates between 0
     * and the capped list height.
     */
    private val contentRoot = +RectangleElement().apply {
        align = TOP
        origin = TOP
        offset = V3(0.0, 19.0)
        +content
    }
    private val textHeaderElement = TextElement().apply {
        content = textHeader
        align = LEFT
        origin = LEFT
        offset = V3(7.0, 0.0)
    }
    private val arrow = TextElement().apply {
        content = "\uE0DC"
        align = CENTER
        origin = CENTER
        rotation.radians = Math.PI
    }
    private val arrowHolder = RectangleElement().apply {
        this.size = V3(8.0, 8.0)
        this.align    = RIGHT
        this.origin   = RIGHT
        // During construction `expanded` is still false, so the collapsed offset is the one used.
        this.offset   = if (expanded) V3(-6.0, 0.5) else V3(-8.0, -0.5)
        +arrow
    }
    private val headers = +CarvedRectangle().apply {
        carveSize = 2.0
        outLineSize = 1.0
        size   = V3(sizeX, 19.0)
        color  = colorMain
        outLineColor = outLineColorMain
        +textHeaderElement
        +arrowHolder
        onLeftClick {
            expanded = !expanded
        }
    }

    init {
        carveSize = 2.0
        outLineSize = 1.0
        size = headers.size
        color = dropMainColor
        outLineColor = colorSelect
        mask = true
        onHover {
            hoverContent?.invoke(hovered)
            // While expanded, the header keeps the select colors, so hovering does not recolor it.
            if (expanded) return@onHover
            animate(0.13, Easings.CIRC_OUT) {
                if (hovered) {
                    headers.color = colorHover
                    headers.outLineColor = outLineColorHover
                } else {
                    headers.color = colorMain
                    headers.outLineColor = outLineColorMain
                }
            }
        }
        // Collapse when the left button is pressed outside the dropdown
        UIEngine.registerHandler<MousePress> {
            if (!expanded) return@registerHandler
            if (button != 0) return@registerHandler
            // A press over the widget is left to the header and row click handlers, so selecting a
            // row is not cut short by this collapse.
            if (hovered) return@registerHandler
            expanded = false
        }
        afterRender {
            // Scroll input is handled only while the pointer is over the dropdown, once after each
            // render.
            if (hovered) scrollHandler.update()
        }
    }
}
