/*
 * Shows a dialog for sending a valentine. The player picks a heart design from the skins they own,
 * types a short message and a recipient nick, and can choose to send anonymously. The send button
 * then issues a `/valentine-give` chat command. `selectHeart` and `checked` are the shared state:
 * the skin tiles, the checkbox, the large heart preview and the command all read or write them.
 * `openGui` resets that state and rebuilds the skin row before opening. The preview text and the
 * button's enabled state are recomputed after each render, not on input events.
 */
package ru.oblavan.valentine

import dev.xdark.clientapi.resource.ResourceLocation
import ru.oblavan.chatOverlay
import ru.oblavan.isChatScreen
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.element.switchs.SwitchElement
import ru.oblavan.uiengine.element.switchs.SwitchType
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.BLUE_62
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.WHITE_0
import ru.oblavan.uiengine.utility.WHITE_28
import ru.oblavan.uiengine.utility.WHITE_62
import ru.oblavan.uiengine.utility.sameColor
import kotlin.math.max

class SendValentineGui : ContextGui() {

    /**
     * Holds the heart skin name. It is used both as the texture path `heart/<name>` and as the
     * second field of the command. The default is "red".
     */
    private var selectHeart = "red"
    /**
     * Anonymity flag. It is sent in the command as 1 when set and 0 otherwise.
     */
    private var checked = false

    private val textHeartInput = InputElement(this).apply {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(148.0, 19.0)
        align = TOP_RIGHT
        origin = TOP_RIGHT
        color = BLUE_28
        outLineColor = BLUE_62
        hintText.color = WHITE_62
        maxSymbol = 16
        hint = "Текст на валентинке"
        activePaste = true
    }

    private val textRecipientInput = InputElement(this).apply {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(148.0, 19.0)
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(y = 26.0, z = 30.0)
        color = BLUE_28
        outLineColor = BLUE_62
        hintText.color = WHITE_62
        allowSymbols = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯabcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_"
        maxSymbol = 16
        hint = "Ник игрока"
        tabComplete = "VALENTINE_NICK"
    }

    private val yourSkinsFlex = Flex().apply {
        flexDirection = FlexDirection.RIGHT
        flexSpacing = 2.0
        align = BOTTOM_LEFT
        origin = BOTTOM_LEFT
        offset = V3(x = 16.0)
    }

    private val textHeart = TextElement().apply {
        lineHeight = 12.0
        emptyLineHeight = 12.0
        shadow = true
        align = CENTER
        origin = CENTER
        offset = V3(y = -10.0)
        afterRender {
            // Wraps the typed message to a width of 75 so it fits inside the heart. The content is
            // reassigned only when the wrapped result differs from the current one, which avoids
            // writing it again on every frame.
            val newContent = UIEngine.clientApi.fontRenderer().listFormattedStringToWidth(textHeartInput.content, 75).joinToString("\n")
            if (content != newContent) content = newContent
        }
    }

    private val heart = RectangleElement().apply {
        size = V3(150.0, 150.0)
        align = LEFT
        origin = LEFT
        offset = V3(y = -16.0)
        color = WHITE
        // The texture is taken from `selectHeart` only once, at construction. Any later change to
        // `selectHeart` must also set `heart.textureLocation`, as `openGui` and the tile click
        // handler do.
        textureLocation = ResourceLocation.of("socials", "heart/$selectHeart")
        +textHeart
        +yourSkinsFlex
    }

    private val checkbox = SwitchElement().apply {
        // Toggles the flag first, then sets the switch visual from it, so the shown state and
        // `checked` stay in step.
        click = {
            checked = !checked
            changeType(if (checked) SwitchType.ON else SwitchType.OFF)
        }
        align = LEFT
        origin = LEFT
    }

    init {
        rootElement = (+RectangleElement().apply {
            size = V3(300.0, 150.0)
            align = CENTER
            origin = CENTER
            +heart
            +textRecipientInput
            +textHeartInput
            +RectangleElement().apply {
                size = V3(148.0, 13.0)
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(y = 52.0)
                +checkbox
                +TextElement().apply {
                    content = "Отправить анонимно"
                    align = LEFT
                    origin = LEFT
                    offset = V3(31.0)
                }
            }
            +DynamicButton("Подарить", ColorButton.BLUE).apply {
                dynamicSizeX = 148.0
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(y = 72.0)
                afterRender {
                    // The button is disabled while either the recipient or the message is empty,
                    // and this is re-evaluated after every render.
                    val newDisable = textRecipientInput.content.isEmpty() || textHeartInput.content.isEmpty()
                    if (disable != newDisable) disable = newDisable
                }
                onLeftClick {
                    // Returns early while disabled, so a click on a disabled button sends nothing.
                    if (disable) {
                        return@onLeftClick
                    }
                    // The command fields are separated by semicolons in the form
                    // nick;heart;anonymous;text. For example, recipient Steve, the red heart,
                    // anonymous on and the text Hi give `/valentine-give Steve;red;1;Hi`.
                    UIEngine.clientApi.chat().sendChatMessage("/valentine-give ${textRecipientInput.content};$selectHeart;${(if (checked) 1 else 0)};${textHeartInput.content}")
                }
            }
        })
    }

    /**
     * Opens only when `isChatScreen()` is true, and otherwise returns with nothing changed. `nick`
     * pre-fills the recipient field.
     */
    fun openGui(nick: String = "") {
        if (!isChatScreen()) return
        checked = false
        checkbox.changeType(SwitchType.OFF)
        textRecipientInput.resetContent()
        textHeartInput.resetContent()
        // Set after `resetContent`, so the passed nick is not wiped by the reset.
        textRecipientInput.content = nick
        selectHeart = "red"
        // Updates the preview texture explicitly because the heart's texture is not bound to
        // `selectHeart`.
        heart.textureLocation = ResourceLocation.of("socials", "heart/$selectHeart")
        // Clears the old tiles before rebuilding, so reopening the dialog does not duplicate them.
        yourSkinsFlex.children.clear()
        // Each entry is destructured into a skin name and the count shown under its icon.
        chatOverlay.valentineSection.skins.forEach { (data, countData) ->
            yourSkinsFlex.addChild(CarvedRectangle().apply {
                carveSize = 1.0
                outLineSize = 1.0
                size = V3(16.0, 24.0)
                color = WHITE_0
                outLineColor = WHITE_0
                +RectangleElement().apply {
                    size = V3(16.0, 16.0)
                    align = TOP
                    origin = TOP
                    color = WHITE
                    textureLocation = ResourceLocation.of("socials", "heart/$data")
                }
                val countElement = +TextElement().apply {
                    content = countData.toString()
                    align = BOTTOM
                    origin = BOTTOM
                    offset = V3(y = -2.0)
                }
                afterRender {
                    // The tile width is the count's text width plus 4, with a minimum of 16. For
                    // example, a text width of 20 gives 24, while a width of 6 gives 10, which is
                    // raised to 16.
                    val newSize = max(UIEngine.clientApi.fontRenderer().getStringWidth(countElement.content) + 4.0, 16.0)
                    if (size.x != newSize) size.x = newSize
                    // The selected skin's tile gets a blue fill and outline. Other tiles are
                    // transparent and show a faint outline only while hovered. Each colour is
                    // written only when it differs from the current one.
                    if (selectHeart == data) {
                        if (!sameColor(color, BLUE_28)) color = BLUE_28
                        if (!sameColor(outLineColor, BLUE_28)) outLineColor = BLUE_28
                    } else {
                        if (!sameColor(color, WHITE_0)) color = WHITE_0
                        if (hovered) {
                            if (!sameColor(outLineColor, WHITE_28)) outLineColor = WHITE_28
                        } else {
                            if (!sameColor(outLineColor, WHITE_0)) outLineColor = WHITE_0
                        }
                    }
                }
                onLeftClick {
                    // Clicking the tile that is already selected does nothing. Otherwise the
                    // selection moves to this skin and the preview texture follows.
                    if (selectHeart == data) {
                        return@onLeftClick
                    }
                    selectHeart = data
                    heart.textureLocation = ResourceLocation.of("socials", "heart/$selectHeart")
                }
            })
        }
        // Opens the dialog only after all state and tiles are reset, so it never shows leftovers
        // from a previous send.
        open()
    }
}
