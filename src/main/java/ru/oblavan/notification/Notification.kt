package ru.oblavan.notification

import ru.oblavan.chatOverlay
import ru.oblavan.data.NotificationData
import ru.oblavan.notificationOverlay
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3

/**
 * A notice card, 200 wide as a toast and 186 in the notifications section: the text wrapped to
 * 172, one button per NotificationButton and a bar along the bottom that the overlay shrinks over
 * the timeout. The card is filled with the second colour and outlined in the first.
 */
class Notification(val data: NotificationData) : CarvedRectangle() {
    // Set once the overlay is done with it (closed, evicted or timed out), so it is handled once.
    var remove = false
    // Set once it sits in the notifications section.
    var selection = false
    val progressBar: RectangleElement

    init {
        val lines = UIEngine.clientApi.fontRenderer().listFormattedStringToWidth(data.text ?: "", 172)
        val buttons = data.buttons.orEmpty()
        val bright = rgb(data.color)
        carveSize = 2.0
        outLineSize = 1.0
        // 7 above the text, 7 below it, 2 for the bar, and 5 + 19 for the buttons row.
        size = V3(200.0, 16.0 + lines.size * 10.0 + if (buttons.isEmpty()) 0.0 else 24.0)
        color = rgb(data.secondColor)
        outLineColor = bright

        +TextElement().apply {
            lineHeight = 10.0
            emptyLineHeight = 10.0
            content = lines.joinToString("\n")
            align = TOP_LEFT
            origin = TOP_LEFT
            offset = V3(7.0, 7.0)
        }

        if (buttons.isNotEmpty()) +Flex().apply {
            flexDirection = FlexDirection.RIGHT
            flexSpacing = 5.0
            align = BOTTOM_LEFT
            origin = BOTTOM_LEFT
            offset = V3(7.0, -9.0)
            buttons.forEach { button ->
                // The palette is the one whose fill or hover fill is the button's colour.
                val palette = ColorButton.entries.firstOrNull {
                    it.color.rgb() == button.color || it.colorHover.rgb() == button.color
                } ?: ColorButton.BLUE
                +DynamicButton(button.text ?: "", palette).apply {
                    dynamicSizeX = (172.0 - 5.0 * (buttons.size - 1)) / buttons.size
                    onLeftClick {
                        val command = button.command
                        if (!command.isNullOrEmpty()) UIEngine.clientApi.chat().sendChatMessage(command)
                        close()
                    }
                }
            }
        }

        progressBar = +RectangleElement().apply {
            size = V3(200.0, 2.0)
            align = BOTTOM_LEFT
            origin = BOTTOM_LEFT
            color = bright
        }

        val chatId = data.openChatId
        if (chatId != null) onLeftClick { chatOverlay.chatSelection.openChat(chatId) }
    }

    private fun close() {
        // Marked at once, so the timeout does not move a closing toast into the section.
        remove = true
        if (selection) notificationOverlay.removeNoAnimation(this) else notificationOverlay.remove(this)
    }
}

private fun rgb(rgb: Int) = Color(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255)

private fun Color.rgb() = red shl 16 or (green shl 8) or blue
