/*
 * Shows the stored notifications as a vertical Flex column inside a rectangle that clips but is
 * not painted. Callers change listNotifications and then call updateList, which rebuilds the
 * column. Each frame, while the chat screen shows this section, the afterRender block updates the
 * scroll and stretches the clip to the chat height.
 */
package ru.oblavan.notification

import org.lwjgl.input.Mouse
import ru.oblavan.GuiSection
import ru.oblavan.chatOverlay
import ru.oblavan.isChatScreen
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE

/**
 * The notifications that left the screen, newest on top, in a scrollable column.
 */
class NotificationSection : GuiSection() {
    /**
     * Held oldest first: updateList adds the entries reversed, so the last one lands on top, and
     * edits show only after updateList runs.
     */
    val listNotifications = mutableListOf<Notification>()

    private val list = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 5.0
    }
    private val scroll = ScrollHandler(list)

    init {
        // Consume the mouse wheel delta while the section is hovered
        onHover {
            Mouse.getDWheel()
        }

        body.plus(RectangleElement().apply {
            size = V3(186.0, 0.0)
            color = WHITE
            colorMask = false
            mask = true
            +list
            afterRender {
                if (isChatScreen() && chatOverlay.currentSection == this@NotificationSection) {
                    scroll.update()
                    // The chat height below the mask, less a 14 px margin.
                    val newSizeY = chatOverlay.size.y - offset.y - 14
                    // Only a changed height resets the scroll size and its enabled state.
                    if (size.y != newSizeY) {
                        size.y = newSizeY
                        scroll.sizeYMain = newSizeY
                        scroll.updateEnabled()
                    }
                }
            }
        })
    }

    fun updateList() {
        list.children.clear()
        listNotifications.asReversed().forEach { list.addChild(it) }
        list.update()
        scroll.updateEnabled()
    }
}
