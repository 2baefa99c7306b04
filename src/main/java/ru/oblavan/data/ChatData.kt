package ru.oblavan.data

/**
 * One chat of `mss:chats`. type is "PERSONAL" or "GROUP" ("SYSTEM" only for the local system
 * chat); icon is "iconIndex:colorIndex" into ChatSelection.icons/colors. blackList and
 * closedMessages tell, for a personal chat, that the partner has the player in a black list or
 * has closed messages. Every field has a default, so Gson keeps it when the JSON lacks it.
 */
class ChatData(
    val id: String = "",
    var title: String = "",
    var icon: String = "0:0",
    var creatorId: String = "",
    var chatOperatorsList: List<String> = listOf(),
    var members: List<ChatMember> = listOf(),
    var type: String = "GROUP",
    var blackList: Boolean = false,
    var closedMessages: Boolean = false
)

class ChatMember(val uuid: String = "", val username: String = "")
