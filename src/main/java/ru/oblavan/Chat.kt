package ru.oblavan

import dev.xdark.clientapi.gui.ingame.ChatScreen
import ru.oblavan.uiengine.UIEngine

fun isChatScreen(): Boolean = UIEngine.clientApi.minecraft().currentScreen() is ChatScreen

/**
 * Opens the chat with the text already typed in it and flashes the bar over the input line.
 */
fun setChatText(text: String) {
    UIEngine.clientApi.minecraft().displayScreen(ChatScreen(text))
    chatOverlay.blink()
}
