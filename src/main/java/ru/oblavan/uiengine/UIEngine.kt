package ru.oblavan.uiengine

import com.google.gson.Gson
import dev.xdark.clientapi.ClientApi
import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.input.KeyPress
import dev.xdark.clientapi.event.lifecycle.GameLoop
import dev.xdark.clientapi.event.window.WindowResize
import dev.xdark.clientapi.resource.ResourceLocation
import io.netty.buffer.ByteBuf
import org.lwjgl.input.Keyboard
import ru.oblavan.clientapi.readString
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.eventloop.Task
import ru.oblavan.uiengine.eventloop.at
import ru.oblavan.uiengine.eventloop.tick
import ru.oblavan.uiengine.utility.MouseButton
import ru.oblavan.uiengine.utility.font.SymbolData

/**
 * Compile-time constant, so dependent code inlines it and must be recompiled after changes.
 */
const val namespace = "cache/ui-engine"

/**
 * The engine's entry: initialize(api) comes first; it hooks the engine to the client's events
 * (its own clock for schedule and animate, resize, paste, tab-completion answers) and loads the
 * symbols atlas.
 */
object UIEngine {
    lateinit var clientApi: ClientApi
    /** The owner the engine and the mod register their event handlers under. */
    val listener = Any()
    val gson = Gson()
    val contextGuis = mutableListOf<ContextGui>()
    /** Inputs by their tab-completion key; the server's answer on TAB_CHANNEL goes to them. */
    val tabInputList = mutableMapOf<String, InputElement>()
    /** Every input; Ctrl+V pastes into the typing one whose activePaste is on. */
    val inputList = mutableMapOf<InputElement, List<Any>>()
    var symbolsAtlas: ResourceLocation? = null
    val symbolsData = mutableMapOf<Char, SymbolData>()
    val textureManager = TextureManager
    val soundManager = SoundManager

    /** Answers to `/tbc <key> <text>`: {"key": "<key>", "list": ["<completion>", ...]}. */
    const val TAB_CHANNEL = "uiengine:tbc"

    private class TabAnswer(val key: String?, val list: List<String>?)

    fun initialize(api: ClientApi) {
        clientApi = api
        registerHandler<GameLoop> { tick(now()) }
        registerHandler<WindowResize> { contextGuis.forEach { it.updateScale() } }
        registerHandler<KeyPress> {
            val control = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)
            if (control && (key and 0xFFFF) == Keyboard.KEY_V) inputList.keys
                .filter { it.typing && it.activePaste }
                .forEach { it.addTextContent(clientApi.clipboard().content) }
        }
        registerChannel(TAB_CHANNEL) {
            val answer = gson.fromJson(readString(), TabAnswer::class.java)
            val input = tabInputList[answer.key] ?: return@registerChannel
            input.tabCompleting = answer.list ?: listOf()
            input.tabSelecting = 0
            input.hintText.content = input.tabCompleting.firstOrNull() ?: input.hint
        }
        symbolsAtlas = textureManager.loadTextureFromJar(namespace, "symbols", "symbols.png")
    }

    internal fun now() = clientApi.minecraft().systemTime

    /** Runs action once on the game thread after the delay in seconds, by the client's clock. */
    fun schedule(seconds: Double, action: () -> Unit): Task = at(now() + (seconds * 1000).toLong(), action)

    fun schedule(seconds: Int, action: () -> Unit) = schedule(seconds.toDouble(), action)

    fun registerChannel(channel: String, handler: ByteBuf.() -> Unit) =
        clientApi.channels().register(channel) { buffer ->
            try {
                buffer.handler()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    fun getStringWidth(text: String) = clientApi.fontRenderer().getStringWidth(text).toDouble()

    /** The text, cut with an ellipsis to fit width when it is wider. */
    fun getMessageTrim(text: String, width: Int): String {
        if (getStringWidth(text) <= width) return text
        var cut = text
        while (cut.isNotEmpty() && getStringWidth("$cut...") > width) cut = cut.dropLast(1)
        return "$cut..."
    }

    object TextureManager {
        /** Registers the mod jar's resource file (a path from the jar's root) as namespace:key. */
        fun loadTextureFromJar(namespace: String, key: String, file: String): ResourceLocation? {
            val stream = UIEngine::class.java.classLoader.getResourceAsStream(file)
                ?: return null.also { println("Texture $file is missing from the mod jar") }
            val location = ResourceLocation.of(namespace, key)
            stream.use { clientApi.renderEngine().loadTexture(location, it) }
            return location
        }
    }

    object SoundManager {
        fun loadSoundFromUrl(url: String) = clientApi.soundHandler().loadSound(url)

        fun sound(name: String, volume: Float, pitch: Float, type: String = "game") =
            clientApi.soundHandler().playSound(name, volume, pitch, type)
    }
}

/** Registers handler, with the event as receiver, on the client's event bus for E. */
inline fun <reified E> UIEngine.registerHandler(priority: Int = 1, noinline handler: E.() -> Unit) =
    Event.bus(E::class.java).register(listener, { it.handler() }, priority)

class ClickEvent(val down: Boolean, val button: MouseButton)
