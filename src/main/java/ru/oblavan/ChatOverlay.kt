/*
 * Builds the in-chat overlay: a row of square buttons anchored top-right and a strip along the
 * bottom-left that can be flashed. The row holds one chat button and one button per section panel.
 * Clicking a section button goes through openSection, which hides the previous panel, shows the
 * new one and assigns currentSection. That setter then slides the whole row 200 units left while
 * any panel is open. While the chat screen is up, the chat and notification buttons refresh their
 * count badges after each render. Mouse-wheel events are cancelled while a scrollable panel is
 * hovered.
 */
package ru.oblavan

import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.input.MouseWheel
import dev.xdark.clientapi.resource.ResourceLocation

import ru.oblavan.chat.ChatSelection
import ru.oblavan.notification.NotificationSection
import ru.oblavan.party.PartySection
import ru.oblavan.settings.SettingSection
import ru.oblavan.socials.SocialSection
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.Context2D
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BLACK_62
import ru.oblavan.uiengine.utility.BLUE
import ru.oblavan.uiengine.utility.BLUE_62
import ru.oblavan.uiengine.utility.BLUE_LIGHT
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_28
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.valentine.ValentineSection
import ru.oblavan.valentine.top.ValentineTopSection

class ChatOverlay : Context2D(V3()) {

    /**
     * Strip starts fully transparent (alpha 0.0) and only becomes visible during blink(); its
     * 10000 width makes it extend far to the right of its bottom-left anchor.
     */
    val chatBlink = +RectangleElement {
        align = BOTTOM_LEFT
        origin = BOTTOM_LEFT
        color = Color(42, 102, 189, 0.0)
        offset.x = 4.0
        offset.y = -1.5
        size.x = 10000.0
        size.y = 12.0
    }

    val socialSection = +SocialSection()
    val partySection = +PartySection()
    val valentineSection = +ValentineSection()
    val valentineTopSection = +ValentineTopSection()
    val notificationSection = +NotificationSection()
    val settingSection = +SettingSection()
    /**
     * Unlike the sections above, this has no unary plus, so it is not attached as a child of the
     * overlay here.
     */
    val chatSelection = ChatSelection()

    /**
     * Only offset.x of this row changes later: the currentSection setter animates it between -8
     * and -208.
     */
    val buttons: Flex = +Flex {
        flexDirection = FlexDirection.RIGHT
        flexSpacing = 7.0
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(-8.0, 8.0)
    }

    /**
     * Creates a 32x32 button with a 16x16 icon and links its hover and click to the given section.
     * It appends the button to buttons, so the call order in init decides the order of the row.
     */
    private fun sectionButton(section: GuiSection, loc: ResourceLocation): CarvedRectangle {
        val button = CarvedRectangle {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(32.0, 32.0)
            color = BLACK_62
            outLineColor = GRAY_28
            +RectangleElement {
                size = V3(16.0, 16.0)
                origin = CENTER
                align = CENTER
                color = WHITE
                textureLocation = loc
                // Only the notification button gets a count badge.
                if(section == notificationSection) +TextElement {
                    lineHeight = 8.0
                    emptyLineHeight = 8.0
                    align = BOTTOM_RIGHT
                    origin = BOTTOM_RIGHT
                    offset = V3(2.0, 2.0)
                    color = ORANGE_LIGHT
                    shadow = true

                    afterRender {
                        if (isChatScreen()) {
                            val countMessage = chatOverlay.notificationSection.listNotifications.size
                            // Caps the badge text, for example 7 gives "7" and 150 gives "99+".
                            val newContent = if (countMessage >= 100) "99+" else countMessage.toString()
                            // Writes content only when the text actually changes, not on every
                            // render.
                            if (content != newContent) {
                                content = newContent
                            }
                        }
                    }
                }
            }
            this.onHover {
                // The button of the open section skips the hover animation, so it keeps its
                // selected blue colors.
                if(currentSection != section) {
                    animate(0.13, Easings.CIRC_OUT) {
                        color = if (hovered) BLUE_62 else BLACK_62
                        outLineColor = if (hovered) BLUE_62 else GRAY_28
                    }
                }
            }

            this.onLeftClick {
                openSection(section , this)
            }

        }
        buttons.addChild(button)
        return button
    }
    /**
     * There are three cases. With no open panel, the requested one is toggled. With a different
     * panel open, the panels are switched. With the same panel open, it is toggled off.
     * sendContextMenu runs first even outside the chat screen. Pass clickedButton to have button
     * colors updated.
     */
    fun openSection(section: GuiSection , clickedButton : CarvedRectangle? = null) {
        chatOverlay.socialSection.sendContextMenu()

        if (isChatScreen()) {
            currentSection?.apply {
                if (this != section) {
                    this.shown = false
                    section.shown = true
                    currentSection = section
                    // For the social panel, the friend list's enabled state is refreshed after a
                    // 1.3 / 20 = 0.065 second delay, not right away.
                    if (section == socialSection) UIEngine.schedule(1.3 / 20.0) {
                        socialSection.scrollFriendList.updateEnabled()
                    }
                    if (clickedButton != null) {
                        // Resets every other button to idle colors. The cast requires that buttons
                        // only ever contain CarvedRectangle children, which holds for the chat and
                        // section buttons added in init.
                        buttons.children.map { it as CarvedRectangle }.forEach {
                            if(it != clickedButton) {
                                this@ChatOverlay.animate(0.13, Easings.CIRC_OUT) {
                                    it.color = BLACK_62
                                    it.outLineColor = GRAY_28
                                }
                            }
                        }
                    }
                } else {
                    // Clicking the open panel's button hides it, so currentSection becomes null
                    // and the row slides back to -8.
                    section.shown = !section.shown
                    currentSection = if (section.shown) section else null
                }
            } ?: run {
                // No panel is open, so the requested one is toggled, which normally shows it and
                // makes it current.
                section.shown = !section.shown
                currentSection = if (section.shown) section else null
            }
            // The clicked button is animated to selected colors in every branch. Calls without a
            // button leave all colors untouched.
            if (clickedButton != null) {
                animate(0.13, Easings.CIRC_OUT) {
                    clickedButton.color = BLUE
                    clickedButton.outLineColor = BLUE_LIGHT
                }
            }
        }
    }

    /**
     * Every assignment, even of the same value, animates the row over 0.13 s: to -208 when a
     * section is set, and to -8 when it is null.
     */
    var currentSection: GuiSection? = null
        set(value) {
            field = value
            animate(0.13, Easings.CIRC_OUT) {
                buttons.offset.x = value?.let { -208.0 } ?: -8.0
            }
        }

    /**
     * The chat button goes in first, then the section buttons in the order called below.
     */
    init {
        val chat = CarvedRectangle {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(32.0, 32.0)
            color = BLACK_62
            outLineColor = GRAY_28
            +RectangleElement {
                size = V3(16.0, 16.0)
                origin = CENTER
                align = CENTER
                color = WHITE
                textureLocation = chatTexture
                +TextElement {
                    lineHeight = 8.0
                    emptyLineHeight = 8.0
                    align = BOTTOM_RIGHT
                    origin = BOTTOM_RIGHT
                    offset = V3(2.0, 2.0)
                    color = ORANGE_LIGHT
                    shadow = true

                    afterRender {
                        if (isChatScreen()) {
                            val countMessage = chatSelection.totalUnreadMessagesCount
                            // The unread total is compared with 100L, so it is a Long; the same
                            // 99+ cap applies.
                            val newContent = if (countMessage >= 100L) "99+" else countMessage.toString()
                            if (content != newContent) {
                                content = newContent
                            }
                        }
                    }
                }
            }
            this.onHover {
                animate(0.13, Easings.CIRC_OUT) {
                    color = if (hovered) BLUE_62 else BLACK_62
                    outLineColor = if (hovered) BLUE_62 else GRAY_28
                }
            }
            // This button bypasses openSection and never changes currentSection. Outside beta test
            // it only prints a chat message. Otherwise it resets its own colors before opening the
            // chat selection.
            this.onLeftClick {
                chatOverlay.socialSection.sendContextMenu()
                if (isChatScreen()) {
                    if(!isBetaTest) {
                        UIEngine.clientApi.chat().printChatMessage(" §f\uE310 §cЗБТ чатов! Доступ только от §bD §cи выше!")
                    }
                    else {
                        this.color = BLACK_62
                        this.outLineColor = GRAY_28
                        chatSelection.openChat()
                    }
                }
            }
        }
        buttons.addChild(chat)
        sectionButton(notificationSection , notifyTexture)
        sectionButton(valentineSection , heartTexture)
        sectionButton(settingSection , settingsTexture)
        sectionButton(socialSection , friendTexture)
        sectionButton(partySection, partyTexture)
        // Swallow mouse wheel scrolling while one of the section panels is hovered
        Event.bus(MouseWheel::class.java).register(UIEngine.listener, { it: MouseWheel ->
            if(isChatScreen()) {
                // Cancelling depends on four panels; the party and settings panels are not
                // checked, so wheel events over them pass through.
                it.isCancelled = socialSection.hovered || notificationSection.hovered || valentineSection.hovered || valentineTopSection.hovered
            } else if(!it.isCancelled) it.isCancelled = false
        }, 1)
    }
    /**
     * Shows the strip at full alpha at once, waits 0.2 s, then fades it to 0 over 0.3 s with no
     * easing, 0.5 s in total.
     */
    fun blink() {
        chatBlink.color.alpha = 1.0
        UIEngine.schedule(0.2) {
            animate(0.3, Easings.NONE) {
                chatBlink.color.alpha = 0.0
            }
        }
    }

}
