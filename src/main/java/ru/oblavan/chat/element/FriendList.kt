/*
 * Builds a hidden dialog that lists the player's friends from the friend cache as clickable rows,
 * each with a head, a name and a checkbox mark. open rebuilds the rows, skips uuids in
 * nonFilterUuids, clears the selection and resets the scroll. Each row redraws its own mark and
 * highlight from the shared selected list every frame, so a click only has to edit that list. The
 * owner reads the result through listUuid, typically in its onAccept callback, and hides the
 * dialog with close.
 */
package ru.oblavan.chat.element

import ru.oblavan.cacheNode
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.RenderHead

/**
 * A picker of the player's friends (the friend cache minus nonFilterUuids); a click selects a row,
 * or toggles it when multiple. Accept and back run the given callbacks.
 */
class FriendList(
    private val gui: MainMenu,
    acceptText: String,
    backText: String,
    var nonFilterUuids: MutableList<String>,
    onAccept: () -> Unit,
    onBack: () -> Unit,
    private val multiple: Boolean
) : CarvedRectangle() {

    /**
     * Uuid strings of the chosen rows. With multiple false it holds at most one entry.
     */
    private val selected = mutableListOf<String>()

    private val list = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 0.0
        align = TOP_LEFT
        origin = TOP_LEFT
    }

    init {
        enabled = false
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(154.0, 201.0)
        align = CENTER
        origin = CENTER
        color = Color(54, 54, 54)
        outLineColor = Color(75, 75, 75)

        +TextElement().apply {
            content = "Выберите друзей"
            align = TOP
            origin = TOP
            offset = V3(0.0, 12.0)
        }

        +RectangleElement().apply {
            size = V3(152.0, 133.0)
            align = TOP_LEFT
            origin = TOP_LEFT
            offset = V3(1.0, 35.0)
            color = WHITE
            colorMask = false
            mask = true
            // The masking rectangle clips the list to a visible height of 133. The wheel scrolls
            // it only while the messenger is open and the pointer is over the list.
            val scroll = ScrollHandler(list)
            scroll.sizeYMain = size.y
            list.afterRender { if (gui.opened && list.hovered) scroll.update() }
            +list
        }

        dialogButtons(acceptText, backText, onAccept, onBack)
    }

    /**
     * Returns a copy, so later clicks do not change a list that was already handed out.
     */
    fun listUuid(): List<String> = selected.toList()

    fun open() {
        selected.clear()
        list.children.clear()
        // Rows are built from the cache at open time, so a friend who appears in the cache later
        // shows up only on the next open.
        cacheNode.values.filter { it.relation == "FRIEND" && it.id.toString() !in nonFilterUuids }.forEach { node ->
            val uuid = node.id.toString()
            list.addChild(CarvedRectangle().apply {
                carveSize = 2.0
                size = V3(152.0, 19.0)
                color = Color(42, 102, 189, 0.0)

                +RenderHead(node.id, node.name).apply {
                    size = V3(8.0, 8.0)
                    align = LEFT
                    origin = LEFT
                    offset = V3(7.0, 0.0)
                }
                +TextElement().apply {
                    localDisable = true
                    content = node.name
                    align = LEFT
                    origin = LEFT
                    offset = V3(20.0, 0.0)
                }
                val mark = +TextElement().apply {
                    align = RIGHT
                    origin = RIGHT
                    offset = V3(-6.0, 0.5)
                }

                afterRender {
                    // The checkbox glyphs of the notification switch's label.
                    val newMark = if (uuid in selected) "\uE0ED" else "\uE0F8"
                    if (mark.content != newMark) mark.content = newMark
                    // A selected row gets the full blue fill, a hovered row a faint 0.28, and any
                    // other row stays transparent.
                    val alpha = if (uuid in selected) 1.0 else if (hovered) 0.28 else 0.0
                    if (color.alpha != alpha) color.alpha = alpha
                }

                onLeftClick {
                    // A second click on a selected row deselects it, in single mode too, so the
                    // result can be empty.
                    if (uuid in selected) selected.remove(uuid)
                    else {
                        if (!multiple) selected.clear()
                        selected.add(uuid)
                    }
                }
            })
        }
        // Sends a reopened list back to its top before the layout is recomputed.
        list.offset.y = 0.0
        list.update()
        enabled = true
    }

    fun close() {
        enabled = false
    }
}
