/*
 * Shows toast notifications in a column pinned to the top right and slides them in and out. Toasts
 * that expire or overflow move into the chat overlay's notification section. push adds a toast,
 * starts its countdown bar and schedules remove with fullRemove false. Both that timeout and the
 * overflow eviction end in removeNoAnimation, which hands the toast to pushSelection and detaches
 * it from the column. The remove flag stops a pending timeout from acting on a toast that was
 * already evicted or closed.
 */
package ru.oblavan.notification

import ru.oblavan.chatOverlay
import ru.oblavan.data.settings
import ru.oblavan.isChatScreen
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.Context2D
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE

class NotificationOverlay : Context2D(V3(.0, .0, .0)) {
    val notifications: Flex

    init {
        +Flex()
            .apply {
                flexDirection = FlexDirection.DOWN
                flexSpacing = 5.0
                align = TOP_RIGHT
                origin = TOP_RIGHT

                offset = V3(0.0, 48.0, 25.0)

                color = WHITE
                colorMask = false
                mask = true

                // The locks hold for the 0.13 s of a running slide, so a later frame cannot start
                // a second animation toward the same target.
                var lockX = false
                var lockY = false

                afterRender {
                    val currentSection = chatOverlay.currentSection
                    // For example, entering the chat screen with a section open moves the column
                    // from y 8 to 48 and from x 0 to -200.
                    val newOffsetY = if (isChatScreen()) 48.0 else 8.0
                    val newOffsetX = if (currentSection != null && isChatScreen()) -200.0 else 0.0
                    if (offset.y != newOffsetY && !lockY) {
                        lockY = true
                        animate(0.13, Easings.CIRC_OUT) { offset.y = newOffsetY }
                        UIEngine.schedule(0.13) { lockY = false }
                    }
                    if (offset.x != newOffsetX && !lockX) {
                        lockX = true
                        animate(0.13, Easings.CIRC_OUT) { offset.x = newOffsetX }
                        UIEngine.schedule(0.13) { lockX = false }
                    }
                }
            }
            .also { notifications = it }
    }

    fun push(notification: Notification) {
        // Notifications of type friend are never shown here.
        if (notification.data.type == "friend") return
        if (notification.data.type == "chat_messenger_notify" && settings.notifySound)
            UIEngine.soundManager.sound("https://storage.example/socials/sound/notification.ogg", 1f, 1f, "http")

        notification.origin.x = -1.0

        animate(0.26, Easings.QUAD_OUT) { notification.origin.x = .0 }

        // The timeout is in milliseconds, so 5000 gives a 5.0 s countdown and a 5.0 s drain of the
        // progress bar.
        val timeout = notification.data.timeout / 1000.0

        notification.progressBar.animate(timeout, Easings.NONE) { size.x = .0 }

        UIEngine.schedule(timeout) {
            // An evicted or closed toast already has remove set, so its pending timer does
            // nothing.
            if (notification.remove) return@schedule
            remove(notification, false)
        }

        notifications + notification

        // At the sixth toast, the first child is evicted at once, with no slide, into the section
        // list.
        if (notifications.children.size > 5) {
            val notifier = notifications.children.first() as Notification
            notifier.remove = true
            removeNoAnimation(notifier, false)
        }
    }

    fun pushSelection(notification: Notification) {
        animate(0.13, Easings.CIRC_OUT) { notification.origin.x = .0 }
        notification.selection = true
        notification.size.x = 186.0
        notification.progressBar.size.x = .0
        val selection = chatOverlay.notificationSection
        selection.listNotifications
            .filter {
                // Null fields count as empty. A toast with a chat id replaces any entry of the
                // same type for that chat; one without a chat id replaces entries of the same type
                // with equal text.
                val fType = it.data.type ?: ""
                val fText = it.data.text ?: ""
                val fOpenChatId = it.data.openChatId ?: ""
                val nText = notification.data.text ?: ""
                val nType = notification.data.type ?: ""
                val nOpenChatId = notification.data.openChatId ?: ""
                (fType == nType) &&
                        (
                                if (nOpenChatId.isEmpty()) fText == nText
                                else
                                    fOpenChatId == nOpenChatId)
            }
            .forEach {
                it.remove = true
                removeNoAnimation(it, true)
            }

        selection.listNotifications.add(notification)
        selection.updateList()
    }

    fun remove(notification: Notification, fullRemove: Boolean = true) {
        animate(0.26, Easings.QUAD_BOTH) { notification.origin.x = -1.0 }
        // The 0.36 s delay is longer than the 0.26 s slide, so the notification is detached only
        // once it is off-screen. One evicted into the selection list meanwhile stays there, unless
        // it was closed.
        UIEngine.schedule(0.36) { if (fullRemove || !notification.selection) removeNoAnimation(notification, fullRemove) }
    }

    fun removeNoAnimation(notification: Notification, fullRemove: Boolean = true) {
        // Section entries are no longer children of the column, so they are only disabled and
        // dropped from the section list.
        if (notification.selection) {
            notification.remove = true
            notification.enabled = false
            chatOverlay.notificationSection.listNotifications.remove(notification)
            chatOverlay.notificationSection.updateList()
            return
        }
        // With fullRemove false, a toast from the column is moved into the section list rather
        // than discarded.
        if (!fullRemove) {
            pushSelection(notification)
        } else {
            notification.remove = true
            notification.enabled = false
        }
        notifications.removeChild(notification)
    }
}
