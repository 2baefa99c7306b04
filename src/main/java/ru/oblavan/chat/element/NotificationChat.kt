/*
 * Shows at most one of three 29-pixel notice bars at the top of the chat by animating this panel's
 * height between 0 and 29, with every bar anchored to the panel's bottom edge. notification()
 * decides which bar to show. If a different bar is already showing, it first collapses the panel
 * and then opens the new bar 0.13 later. The request counter makes each scheduled step skip itself
 * once a newer call has been made. The two buttons on the no-friend bar change the chat message
 * area's size and scroll, then call notification() with no flags to close the panel.
 */
package ru.oblavan.chat.element

import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE

class NotificationChat (mainMenu: MainMenu): RectangleElement() {

    private val noFriendNotification = CarvedRectangle()
    private val blackListNotification = CarvedRectangle()
    private val blockMessageNotification = CarvedRectangle()
    /**
     * Nicks acted on recently. A nick is removed only by the delayed task scheduled when it was
     * added, so a second click for the same chat title before then just closes the panel and skips
     * the resize, scroll and command.
     */
    var timeNickFriend = mutableListOf<String>()
    // Each request counts up, and a step scheduled by an earlier request no longer runs.
    private var request = 0
    // Whether the panel was last sent open; a bar still enabled while it closes can be shown again.
    private var opening = false


    init {

        noFriendNotification.apply {
            enabled = false
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(288.0, 29.0)
            align = BOTTOM
            origin = BOTTOM
            color = BLUE_28
            outLineColor = BLUE_28

            + TextElement().apply {
                content = "Игрока нет в списке друзей"
                align = LEFT
                origin = LEFT
                offset = V3(7.0)
            }

            + DynamicButton("Добавить \ue0eb", ColorButton.BLUE).apply {
                align = RIGHT
                origin = RIGHT
                offset = V3(-31.0)

                onLeftClick {
                    val nick = mainMenu.chatTitle

                    // Closing still happens here, so a repeated click dismisses the bar without
                    // shifting the scroll by another 37.
                    if (nick in timeNickFriend) {
                        notification()
                        return@onLeftClick
                    }

                    timeNickFriend.add(nick)

                    UIEngine.schedule(300) {
                        timeNickFriend.remove(nick)
                    }

                    mainMenu.chatMessage.size.y = 212.0
                    mainMenu.scrollMessage.sizeYMain = 212.0
                    val scroll = mainMenu.scrollMessage
                    scroll.position(scroll.scrollPosition - 37.0, false)
                    // Only this button sends the friend command; the red button next to it does
                    // the same resize and scroll but only dismisses the bar.
                    UIEngine.clientApi.chat().sendChatMessage("/friend add $nick")

                    notification()
                }

                afterRender {
                    if (enabled) {
                        // The selection is refreshed on every render only while the bar is
                        // enabled; a disabled bar keeps whatever value it last had.
                        select = mainMenu.hasOpenUnderMenu()
                    }
                }
            }

            + DynamicButton("\ue0ec", ColorButton.RED).apply {
                onlyEmoji = true
                dynamicSizeX = 19.0
                align = RIGHT
                origin = RIGHT
                offset = V3(-7.0)

                onLeftClick {
                    val nick = mainMenu.chatTitle

                    if (nick in timeNickFriend) {
                        notification()
                        return@onLeftClick
                    }

                    timeNickFriend.add(nick)

                    UIEngine.schedule(300) {
                        timeNickFriend.remove(nick)
                    }

                    mainMenu.chatMessage.size.y = 212.0
                    mainMenu.scrollMessage.sizeYMain = 212.0
                    val scroll = mainMenu.scrollMessage
                    scroll.position(scroll.scrollPosition - 37.0, false)

                    notification()
                }

                afterRender {
                    if (enabled) {
                        select = mainMenu.hasOpenUnderMenu()
                    }
                }
            }
        }

        blackListNotification.apply {
            enabled = false
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(288.0, 29.0)
            align = BOTTOM
            origin = BOTTOM
            // The fill and the outline are two separate Color objects, so each needs its own alpha
            // of 0.28.
            color = Color(169, 25, 37)
            color.alpha = 0.28
            outLineColor = Color(169, 25, 37)
            outLineColor.alpha = 0.28

            + TextElement().apply {
                content = "Игрок добавил вас в черный список"
                align = LEFT
                origin = LEFT
                offset = V3(7.0)
            }
        }

        blockMessageNotification.apply {
            enabled = false
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(288.0, 29.0)
            align = BOTTOM
            origin = BOTTOM
            color = Color(169, 25, 37)
            color.alpha = 0.28
            outLineColor = Color(169, 25, 37)
            outLineColor.alpha = 0.28

            + TextElement().apply {
                content = "У данного игрока закрыты личные сообщения"
                align = LEFT
                origin = LEFT
                offset = V3(7.0)
            }
        }

        apply {
            // The height starts at 0, so all bars are hidden until animationActive(true) grows it.
            size = V3(288.0, 0.0)
            align = TOP
            origin = TOP
            offset = V3(0.0, 23.0, 30.0)
            color = WHITE
            colorMask = false
            mask = true

            + noFriendNotification
            + blackListNotification
            + blockMessageNotification
        }
    }

    /**
     * Passing no flags closes an open bar, and does nothing when none is enabled. For example,
     * with the no-friend bar open, notification(blackList = true) collapses the panel, schedules
     * all bars to be disabled, and after 0.13 enables the black-list bar and grows the panel back
     * to 29. Any call within those 0.13 changes request, so both pending steps are skipped.
     */
    fun notification(noFriend: Boolean = false, blackList: Boolean = false, blockMessage: Boolean = false) {
        val current = ++request
        // Without flags, entry happens only when no bar is enabled, and then none of the inner
        // branches fire. With any bar enabled, it falls through to the close at the end.
        if ((!noFriendNotification.enabled && !blackListNotification.enabled && !blockMessageNotification.enabled) || noFriend || blackList || blockMessage) {
            // This also re-opens the same bar while it is collapsing (opening false). Its enabled
            // flag is still set, so it just animates back to 29 and the pending offNotification
            // step is skipped.
            if (noFriend && (!noFriendNotification.enabled || !opening)) {
                if (blackListNotification.enabled || blockMessageNotification.enabled) {
                    offNotification()
                    animationActive(false)
                    UIEngine.schedule(0.13) {
                        // The check compares against this call's number, so a later call during
                        // the delay drops this activation.
                        if (current == request) activeNoFriend()
                    }
                } else {
                    activeNoFriend()
                }
            }
            if (blockMessage && (!blockMessageNotification.enabled || !opening)) {
                if (blackListNotification.enabled || noFriendNotification.enabled) {
                    offNotification()
                    animationActive(false)
                    UIEngine.schedule(0.13) {
                        if (current == request) activeBlockMessage()
                    }
                } else {
                    activeBlockMessage()
                }
            }
            if (blackList && (!blackListNotification.enabled || !opening)) {
                if (blockMessageNotification.enabled || noFriendNotification.enabled) {
                    offNotification()
                    animationActive(false)
                    UIEngine.schedule(0.13) {
                        if (current == request) activeBlackList()
                    }
                    // Returning here skips the later return, which has the same effect; no code
                    // follows inside this branch.
                    return
                }
                activeBlackList()
            }
            return
        }
        offNotification()
        animationActive(false)
    }

    private fun offNotification() {
        // Disabling is deferred by the animation length so the old notification stays visible
        // while the panel collapses; a later request cancels it.
        val current = request
        // The 0.13 delay matches the collapse animation length used in animationActive.
        UIEngine.schedule(0.13) {
            if (current != request) return@schedule
            noFriendNotification.enabled = false
            blackListNotification.enabled = false
            blockMessageNotification.enabled = false
        }
    }

    private fun animationActive(active: Boolean) {
        val newY = if (active) 29.0 else 0.0
        // opening is updated even when no animation starts, so notification() reads the last
        // intended direction.
        opening = active
        // An exact match skips starting a new animation. A panel caught mid-animation still gets a
        // fresh one toward the target.
        if (size.y == newY) return
        animate(0.13, Easings.CIRC_OUT) {
            size.y = newY
        }
    }

    private fun activeNoFriend() {
        noFriendNotification.enabled = true
        animationActive(true)
    }

    private fun activeBlockMessage() {
        blockMessageNotification.enabled = true
        animationActive(true)
    }

    private fun activeBlackList() {
        blackListNotification.enabled = true
        animationActive(true)
    }
}
