package ru.oblavan.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import ru.oblavan.uiengine.UIEngine

/**
 * Stored in social-settings.json. Every field has a default, so Gson builds it through the no-arg
 * constructor and a field the file lacks keeps its default.
 */
class Settings {
    var notifyFriendRequests = true
    var notifyStreams = true
    var notifyFriendJoin = true
    var notifyValentine = true
    var notifySound = true
    var chatSettings = ChatSettings()
}

class ChatSettings {
    var individualNotification: MutableMap<String, Boolean> = mutableMapOf()
    var globalNotification = true
    var miniChatList = false
}

lateinit var settings: Settings

val settingsPath: Path = Paths.get("social-settings.json")

/**
 * Write failures are only printed, so the in-memory settings stay changed but unsaved. The path is
 * relative to the working directory.
 */
fun saveSettings() {
    try {
        Files.write(
            settingsPath,
            UIEngine.gson.toJson(settings).toByteArray()
        )
    } catch (e: Exception) {
        println("Unable to save settings:")
        e.printStackTrace()
    }
}

fun setChatIndividualNotify(chatId: String, notify: Boolean) {
    // Each setter writes the whole file immediately. `settings` must already be loaded or reading
    // it throws.
    settings.chatSettings.individualNotification[chatId] = notify
    saveSettings()
}

fun setChatGlobalNotify(notify: Boolean) {
    settings.chatSettings.globalNotification = notify
    saveSettings()
}

/**
 * This only reports whether an entry exists; an entry set to false still returns true.
 */
fun findChatIndividualNotify(chatId: String): Boolean {
    return settings.chatSettings.individualNotification.containsKey(chatId)
}

fun hasChatIndividualNotify(chatId: String): Boolean {
    // A chat with no entry counts as notifying.
    return settings.chatSettings.individualNotification[chatId] ?: true
}

fun hasGlobalChatNotify(): Boolean {
    return settings.chatSettings.globalNotification
}

fun hasChatNotify(chatId: String): Boolean {
    return hasChatIndividualNotify(chatId) && hasGlobalChatNotify()
}

fun isMiniChat(): Boolean {
    return settings.chatSettings.miniChatList
}

fun setMiniChat(miniChat: Boolean) {
    settings.chatSettings.miniChatList = miniChat
    saveSettings()
}
