/*
 * Builds the messenger window and keeps it in step with the ChatSelection it is given.
 * ChatSelection calls updateChats when the chat list changes and addMessage for a message in the
 * chat on screen. selectChat switches the right-hand pane: it resets the under menus, sizes the
 * message area around the notification bar and replays the stored messages. selectChatId is the
 * shared state: ChatSelection compares incoming messages with it, the row highlights and the
 * settings button read it, and the input sends to it. The scroll wheels work only while the window
 * is open and no settings or gift view covers it.
 */
package ru.oblavan.chat.ui

import java.util.UUID
import ru.oblavan.cacheNode
import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.element.MessageChat
import ru.oblavan.chat.element.NotificationChat
import ru.oblavan.chat.ui.under.RewardP13NEMenu
import ru.oblavan.chat.ui.under.SettingChatMenu
import ru.oblavan.data.ChatData
import ru.oblavan.data.ChatMember
import ru.oblavan.data.MssData
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.RenderHead

/**
 * The messenger: the chat list on the left, the selected chat on the right (title, notification
 * bar, messages, input), and the settings and gift views laid over both.
 */
class MainMenu(private val chatSelection: ChatSelection) : ContextGui() {

    // A message that is just one of these is shown large.
    val smiles = listOf(":)", ":(", ":D", ";)", ":P", "<3")

    /**
     * Id of the chat on screen, or "" when none is. ChatSelection checks each incoming message's
     * chatId against it to decide between showing the message and counting it as unread.
     */
    var selectChatId = ""
    /**
     * Display name of the chat on screen (the partner's name for a personal chat). It is checked
     * against the dismissed-bar names of notificationChat.
     */
    var chatTitle = ""

    private val chatList = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 2.0
        align = TOP_LEFT
        origin = TOP_LEFT
    }
    private val scrollChats = ScrollHandler(chatList)

    val messageList = Flex().apply {
        flexDirection = FlexDirection.DOWN
        flexSpacing = 4.0
        align = TOP_LEFT
        origin = TOP_LEFT
    }
    val scrollMessage = ScrollHandler(messageList)

    // Anchored above the input, so a taller area grows upwards over the notification bar's place.
    val chatMessage = RectangleElement().apply {
        size = V3(281.0, 212.0)
        align = BOTTOM
        origin = BOTTOM
        offset = V3(0.0, -33.0)
        color = WHITE
        colorMask = false
        mask = true
        +messageList
    }

    val hoverListMessages: Boolean get() = chatMessage.hovered

    private val notificationChat = NotificationChat(this)

    private val titleText = TextElement().apply {
        localDisable = true
        align = TOP_LEFT
        origin = TOP_LEFT
        offset = V3(7.0, 7.0)
    }

    private val settingsButton = DynamicButton("Настройки", ColorButton.BLUE).apply {
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(-2.0, 2.0)
        onLeftClick {
            // Opens settings only if the selected chat is still in the list; the button is shown
            // for group chats only.
            chatSelection.chats.find { it.id == selectChatId }?.let { settingChatMenu.open(it) }
        }
    }

    private val input = InputElement(this).apply {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(274.0, 19.0)
        align = BOTTOM
        origin = BOTTOM
        offset = V3(0.0, -7.0)
        color = Color(54, 54, 54)
        outLineColor = Color(75, 75, 75)
        maxSymbol = 100
        hint = "Сообщение"
        // The form the leave notice uses; an empty input sends nothing. Typing goes on after Enter.
        enterPress = {
            if (content.isNotEmpty()) {
                UIEngine.clientApi.chat().sendChatMessage("/!mss-send NOTIFY_SEND;$selectChatId $content")
                resetContent()
            }
            typing = true
        }
    }

    private val chatView = RectangleElement().apply {
        enabled = false
        size = V3(288.0, 268.0)
        +titleText
        +settingsButton
        +notificationChat
        +chatMessage
        +input
    }

    private val placeholder = TextElement().apply {
        content = "Выберите чат"
        align = CENTER
        origin = CENTER
        color = Color(112, 112, 112)
    }

    private val settingChatMenu = SettingChatMenu(this, chatSelection)
    val rewardP13NEMenu = RewardP13NEMenu(this)

    init {
        rootElement = +RectangleElement().apply {
            size = V3(425.0, 268.0)
            align = CENTER
            origin = CENTER

            +CarvedRectangle().apply {
                carveSize = 2.0
                outLineSize = 1.0
                size = V3(130.0, 268.0)
                align = LEFT
                origin = LEFT
                color = Color(54, 54, 54)
                outLineColor = Color(75, 75, 75)
                +TextElement().apply {
                    content = "Чаты"
                    align = TOP_LEFT
                    origin = TOP_LEFT
                    offset = V3(7.0, 7.0)
                }
                +RectangleElement().apply {
                    size = V3(128.0, 244.0)
                    align = TOP_LEFT
                    origin = TOP_LEFT
                    offset = V3(1.0, 23.0)
                    color = WHITE
                    colorMask = false
                    mask = true
                    // Gives the scroller the visible window of the chat list, 244 high.
                    scrollChats.sizeYMain = size.y
                    +chatList
                }
            }

            +CarvedRectangle().apply {
                carveSize = 2.0
                outLineSize = 1.0
                size = V3(288.0, 268.0)
                align = RIGHT
                origin = RIGHT
                color = Color(54, 54, 54)
                outLineColor = Color(75, 75, 75)
                +placeholder
                +chatView
            }

            +settingChatMenu
            +rewardP13NEMenu
        }

        // Both scroll gates also wait until the under menus are closed, so the wheel over a
        // settings or gift view does not scroll the lists beneath it.
        chatList.afterRender { if (opened && chatList.hovered && !hasOpenUnderMenu()) scrollChats.update() }
        messageList.afterRender { if (opened && hoverListMessages && !hasOpenUnderMenu()) scrollMessage.update() }
    }

    fun hasOpenUnderMenu(): Boolean = settingChatMenu.enabled || rewardP13NEMenu.enabled

    // The other member of a personal chat.
    private fun partnerOf(chat: ChatData): ChatMember? {
        // A chat that is not personal has no partner. In a personal chat the partner is the first
        // member whose uuid string differs from the player's own.
        if (chat.type != "PERSONAL") return null
        val me = UIEngine.clientApi.minecraft().player.uniqueID.toString()
        return chat.members.find { it.uuid != me }
    }

    /**
     * A personal chat is titled with the partner's name, any other chat with its own title.
     */
    private fun titleOf(chat: ChatData) = partnerOf(chat)?.username ?: chat.title

    /**
     * Rebuilds the chat list; a selected chat that is gone goes back to the list, one that stays
     * takes its new title.
     */
    fun updateChats() {
        // Rows are rebuilt from scratch on every call, and the afterRender of each row reads the
        // current unread count and selection. The messages already on screen are left untouched.
        chatList.children.clear()
        chatSelection.chats.forEach { chatList.addChild(chatRow(it)) }
        chatList.update()
        val chat = chatSelection.chats.find { it.id == selectChatId }
        if (chat == null) {
            // A chat that vanished resets the pane; nothing happens when no chat was selected.
            if (selectChatId.isNotEmpty()) selectChat("")
        } else {
            chatTitle = titleOf(chat)
            titleText.content = chatTitle
        }
    }

    private fun chatRow(chat: ChatData) = CarvedRectangle().apply {
        carveSize = 2.0
        size = V3(128.0, 23.0)
        color = Color(42, 102, 189, 0.0)

        val partner = partnerOf(chat)
        if (partner != null) {
            +RenderHead(UUID.fromString(partner.uuid), partner.username).apply {
                size = V3(15.0, 15.0)
                align = LEFT
                origin = LEFT
                offset = V3(4.0, 0.0)
            }
        } else {
            // For example, "3:5" shows icons[3] on colors[5]. A missing or non-numeric part
            // becomes 0, and getIconsIcon/getColorIcon fall back to index 0 when the index is out
            // of range. The system chat's "0:last" therefore picks the last colour.
            val split = chat.icon.split(":")
            +CarvedRectangle().apply {
                carveSize = 1.0
                size = V3(15.0, 15.0)
                align = LEFT
                origin = LEFT
                offset = V3(4.0, 0.0)
                color = chatSelection.getColorIcon(split.getOrNull(1)?.toIntOrNull() ?: 0)
                +TextElement().apply {
                    content = chatSelection.getIconsIcon(split[0].toIntOrNull() ?: 0)
                    align = CENTER
                    origin = CENTER
                    offset = V3(0.5, 0.5)
                }
            }
        }

        +TextElement().apply {
            localDisable = true
            // Trimmed with a limit of 78 from an offset of 24, so a long title ends before the
            // badge near the right edge of the 128-wide row.
            content = UIEngine.getMessageTrim(titleOf(chat), 78)
            align = LEFT
            origin = LEFT
            offset = V3(24.0, 0.0)
        }

        val badge = +TextElement().apply {
            align = RIGHT
            origin = RIGHT
            offset = V3(-5.0, 0.0)
            color = ORANGE_LIGHT
        }

        afterRender {
            // Skipped while the messenger is closed, so a hidden window does no work per frame.
            if (!opened) return@afterRender
            val count = chatSelection.unread[chat.id] ?: 0L
            // A count of 0 shows nothing, 7 shows "7", and 100 or more shows "99+".
            val newContent = if (count >= 100L) "99+" else if (count > 0L) count.toString() else ""
            if (badge.content != newContent) badge.content = newContent
            // The selected chat keeps the full blue fill and a hovered chat gets 0.28.
            val alpha = if (selectChatId == chat.id) 1.0 else if (hovered) 0.28 else 0.0
            if (color.alpha != alpha) color.alpha = alpha
        }

        onLeftClick { selectChat(chat.id) }
    }

    /**
     * Shows that chat ("" or an unknown id: the chat list alone) and clears its unread count.
     */
    fun selectChat(id: String) {
        // An unknown id behaves like "": the placeholder shows, both under menus are hidden and
        // the message list is emptied before the early return.
        val chat = chatSelection.chats.find { it.id == id }
        selectChatId = chat?.id ?: ""
        chatView.enabled = chat != null
        placeholder.enabled = chat == null
        settingChatMenu.enabled = false
        rewardP13NEMenu.enabled = false
        sendToolTip()
        sendContextMenu()
        messageList.children.clear()
        if (chat == null) return

        // Unread messages are cleared only for a chat that exists. From now on, messages for this
        // id arrive as rows instead of being counted.
        chatSelection.unread.remove(id)
        chatTitle = titleOf(chat)
        titleText.content = chatTitle
        // Settings exist for group chats only. The system chat is read-only, so it gets no input.
        settingsButton.enabled = chat.type == "GROUP"
        input.enabled = chat.type != "SYSTEM"
        input.resetContent()

        // One bar at most: black list, then closed messages, then a partner who is no friend
        // (unless its bar was dismissed lately).
        val partner = partnerOf(chat)
        val blackList = partner != null && chat.blackList
        val closed = partner != null && !blackList && chat.closedMessages
        // A partner missing from the cache also counts as no friend, because its null relation
        // differs from "FRIEND".
        val noFriend = partner != null && !blackList && !closed &&
                cacheNode[UUID.fromString(partner.uuid)]?.relation != "FRIEND" && chatTitle !in notificationChat.timeNickFriend
        // The bar and its spacing take 29 + 8 from the top of the message area.
        chatMessage.size.y = if (noFriend || blackList || closed) 175.0 else 212.0
        // The scroller's window has to match the area before the messages are replayed, because
        // addMessage scrolls by this height.
        scrollMessage.sizeYMain = chatMessage.size.y
        notificationChat.notification(noFriend, blackList, closed)

        // Stored messages are replayed through addMessage; a chat with none just shows the empty
        // list.
        chatSelection.messages[id]?.forEach { addMessage(it) }
    }

    // Adds a row to the open chat and scrolls to it.
    fun addMessage(data: MssData) {
        // The row is appended at the bottom and the layout is recomputed, so messageList.size.y
        // includes the new row.
        messageList.addChild(MessageChat(this, chatSelection, data).apply { enabled = true })
        messageList.update()
        // Scrolls by the area height minus the list height. With a 212 area and a 300 list this is
        // -88, which lifts the list so that its newest row sits at the bottom edge.
        scrollMessage.position(chatMessage.size.y - messageList.size.y, false)
    }
}
