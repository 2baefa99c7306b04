/*
 * A translucent panel anchored to the top right that slides sideways when `shown` changes and
 * holds a vertical flex body for its contents. Setting `shown` to true enables the body and then
 * slides the panel in. Setting it to false slides the panel out, disables the body once the
 * slide-out has finished, and closes any open menu straight away. After every render the panel's
 * height is copied from the chat overlay.
 */
package ru.oblavan

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3

open class GuiSection : RectangleElement() {

    var shown: Boolean = false
        set(value) {
            field = value
            // The body is enabled before the slide-in starts, so its contents are visible while
            // the panel moves.
            if (value) body.enabled = true
            animate(0.13, Easings.CIRC_OUT) {
                // An offset of 0 places the panel at its anchor, and 200 moves it by the same
                // amount as the panel width set in afterRender.
                this.offset = V3(if (value) 0.0 else 200.0)
            }.thenAnimate(0.1) {
                // the body is hidden only once the slide-out has finished
                if (!value) body.enabled = false
            }
            // This runs straight away, not after the animation, so a menu disappears while the
            // panel is still sliding out.
            if (!value) closeMenu()
        }

    /**
     * Children stack downward from the top-right corner in reverse order, 7 apart, with the body
     * inset 7 from the panel's corner.
     */
    val body = +Flex().apply {
        enabled = false
        flexDirection = FlexDirection.DOWN
        flexSpacing = 7.0
        align = TOP_RIGHT
        origin = TOP_RIGHT
        layering = true
        isReversed = true
        size = V3(186.0)
        offset = V3(-7.0, 7.0)
    }

    var currentPodMenu: CarvedRectangle? = null
    /**
     * Holds the menu that is currently open. closeMenu disables and clears it, and SocialsMod does
     * the same whenever chat is not open.
     */
    var currentMenu: RectangleElement? = null

    init {
        color = Color(0, 0, 0, 0.86)
        align = TOP_RIGHT
        origin = TOP_RIGHT
        // The panel starts at the hidden offset, which matches the initial `shown = false`.
        offset = V3(200.0)
        // The width stays fixed at 200. The size is reassigned only when the chat overlay's height
        // actually differs, not on every frame.
        afterRender {
            val newSize = chatOverlay.size.y
            if (size.y != newSize) {
                size = V3(200.0, newSize)
            }
        }
    }

    /**
     * Returns the menu that was just disabled, or null if none was open, and leaves currentMenu
     * null either way.
     */
    fun closeMenu(): RectangleElement? {
        val menu = currentMenu
        if (menu != null) {
            menu.enabled = false
            currentMenu = null
        }
        return menu
    }

}
