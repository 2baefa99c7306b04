package ru.oblavan.chat

import java.util.UUID
import ru.oblavan.cacheNode
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.clientapi.readString
import ru.oblavan.data.ChatData
import ru.oblavan.data.MssData
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton

/**
 * The player's chats and their messages, as the server sends them on `mss:chats` and
 * `mss:messages`, with the unread counts per chat.
 */
class ChatSelection {

    val chats = mutableListOf<ChatData>()
    val messages = mutableMapOf<String, MutableList<MssData>>()
    val unread = mutableMapOf<String, Long>()

    // Group icons: glyph and colour indices of ChatData.icon ("icon:colour").
    val icons = listOf("★", "♥", "♦", "♣", "♠", "♪", "☀", "☂")
    val colors: List<Color> = ColorButton.values().map { it.color }

    // Declared after icons and colors: SettingChatMenu reads both while it is built.
    val mainMenu = MainMenu(this)

    // Only chats in the list count, so a removed chat takes its unread messages with it.
    val totalUnreadMessagesCount: Long get() = chats.sumOf { unread[it.id] ?: 0L }

    init {
        // The whole chat list: chats missing from it are dropped, known ones are updated in place
        // (an open settings menu keeps its ChatData), new ones are added.
        UIEngine.registerChannel("mss:chats") {
            val list = UIEngine.gson.fromJson(readString(), Array<ChatData>::class.java)
            chats.retainAll { chat -> chat.type == "SYSTEM" || list.any { it.id == chat.id } }
            list.forEach { new ->
                chats.find { it.id == new.id }?.apply {
                    title = new.title; icon = new.icon; creatorId = new.creatorId
                    chatOperatorsList = new.chatOperatorsList; members = new.members
                    type = new.type; blackList = new.blackList; closedMessages = new.closedMessages
                } ?: chats.add(new)
            }
            mainMenu.updateChats()
        }
        // New messages, appended to their chats; one arriving in a chat that is not open on screen
        // counts as unread (Esc may hide the messenger without closing it).
        UIEngine.registerChannel("mss:messages") {
            UIEngine.gson.fromJson(readString(), Array<MssData>::class.java).forEach {
                messages.getOrPut(it.chatId) { mutableListOf() }.add(it)
                val onScreen = mainMenu.opened && mainMenu.minecraft.currentScreen() == mainMenu.screen
                if (onScreen && mainMenu.selectChatId == it.chatId) mainMenu.addMessage(it)
                else unread[it.chatId] = (unread[it.chatId] ?: 0L) + 1
            }
        }
    }

    fun getUserNick(uuid: UUID): String {
        val id = uuid.toString()
        return chats.firstNotNullOfOrNull { chat -> chat.members.find { it.uuid == id }?.username }
            ?: cacheNode[uuid]?.name ?: "NaN"
    }

    fun getIconsIcon(index: Int): String = icons.getOrElse(index) { icons[0] }

    fun getColorIcon(index: Int): Color = colors.getOrElse(index) { colors[0] }

    fun addSystemChat() {
        if (chats.any { it.id == SYSTEM_CHAT }) return
        chats.add(0, ChatData(SYSTEM_CHAT, "Система", "0:${colors.size - 1}", UUID(0, 0).toString(), type = "SYSTEM"))
        mainMenu.updateChats()
    }

    fun openChat(chatId: String? = null) {
        mainMenu.open()
        mainMenu.updateChats()
        mainMenu.selectChat(chatId ?: "")
    }

    companion object {
        const val SYSTEM_CHAT = "system"
    }
}
