package ru.oblavan.data

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import ru.oblavan.uiengine.UIEngine

var settings: Settings? = null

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
    // Each setter writes the whole file immediately. `settings` must already be loaded or `!!`
    // throws.
    settings!!.chatSettings.individualNotification[chatId] = notify
    saveSettings()
}

fun setChatGlobalNotify(notify: Boolean) {
    settings!!.chatSettings.globalNotification = notify
    saveSettings()
}

/**
 * This only reports whether an entry exists; an entry set to false still returns true.
 */
fun findChatIndividualNotify(chatId: String): Boolean {
    return settings!!.chatSettings.individualNotification.containsKey(chatId)
}

fun hasChatIndividualNotify(chatId: String): Boolean {
    // A chat with no entry counts as notifying.
    return settings!!.chatSettings.individualNotification[chatId] ?: true
}

fun hasGlobalChatNotify(): Boolean {
    return settings!!.chatSettings.globalNotification
}

fun hasChatNotify(chatId: String): Boolean {
    return hasChatIndividualNotify(chatId) && hasGlobalChatNotify()
}

fun isMiniChat(): Boolean {
    return settings!!.chatSettings.miniChatList
}

fun setMiniChat(miniChat: Boolean) {
    settings!!.chatSettings.miniChatList = miniChat
    saveSettings()
}
