/*
 * Builds a chat-overlay section that shows the player's valentine count, buttons leading to the
 * top list and the send dialog, and a scrollable grid of received valentine tiles. Data arrives
 * through a poll loop: sending the "/valentine-hello" chat command prompts the server, and the
 * "valentine:hello" channel handler rebuilds the top list, the tile grid, the count and the skin
 * map. The "valentine:notify" handler shows a notification and triggers a fresh poll. The
 * "valentine:response" handler closes the send dialog and prints the outcome. Render callbacks and
 * channel handlers share countValentine, lastUpdateHello, skins and valentines.
 */
package ru.oblavan.valentine

import dev.xdark.clientapi.resource.ResourceLocation
import org.lwjgl.input.Mouse
import ru.oblavan.GuiSection
import ru.oblavan.chatOverlay
import ru.oblavan.clientapi.readString
import ru.oblavan.data.NotificationData
import ru.oblavan.data.settings
import ru.oblavan.isChatScreen
import ru.oblavan.notificationOverlay
import ru.oblavan.notification.Notification
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.UIEngine.clientApi
import ru.oblavan.uiengine.UIEngine.gson
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.RED_28
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.valentine.top.TopElement
import java.util.UUID

/**
 * All three channel handlers are registered in init, so they are active from the moment the
 * section is constructed.
 */
class ValentineSection : GuiSection() {
    val title: CarvedRectangle


    /**
     * Holds the total from the last hello response; the counter text reads it every frame.
     */
    private var countValentine = 0


    /**
     * Holds the epoch second at which the next poll is due, not the time of the last one; it
     * starts at 0, so the first render check would poll immediately.
     */
    var lastUpdateHello = 0L

    // Requests fresh valentine data from the server and schedules the next request in 5 minutes
    fun updateHello() {
        // Seconds, not milliseconds: at now = 1000 s this stores 1300, and the render check stays
        // negative until 1300.
        lastUpdateHello = System.currentTimeMillis() / 1000 + 300

        clientApi.chat().sendChatMessage("/valentine-hello")
    }

    /**
     * Maps a skin name to a count, replaced wholesale on each hello; both this initial map and
     * toMutableMap keep insertion order.
     */
    var skins: MutableMap<String, Int> = LinkedHashMap()

    var valentines = mutableListOf<ValentineSkinData>()

    init {
        title = CarvedRectangle().apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(186.0, 50.0)
            offset.z = 150.0
            color = RED_28
            outLineColor = RED_28

            +TextElement().apply {
                content = "У вас валентинок:"

                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 7.0)
            }

            +TextElement().apply {
                // Named so the afterRender callback can write to this element explicitly.
                val text = this
                align = TOP_RIGHT
                origin = TOP_RIGHT
                offset = V3(-7.0, 7.0)
                afterRender {

                    // The comparison ensures content is only reassigned when the count actually
                    // changed.
                    if (text.content != countValentine.toString()) {
                        text.content = countValentine.toString()
                    }
                }
            }

            +DynamicButton("Топ", ColorButton.RED).apply {
                dynamicSizeX = 81.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(7.0, -7.0)
                onLeftClick {
                    chatOverlay.openSection(chatOverlay.valentineTopSection, null)
                }
            }

            +DynamicButton("Подарить", ColorButton.RED).apply {
                dynamicSizeX = 81.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                onLeftClick {
                    sendValentineGui.openGui()
                }
            }

            // Sends the first poll during construction; the afterRender check below handles the
            // later ones.
            updateHello()

            afterRender {
                // With lastUpdateHello = 1300, the difference reaches 0 at second 1300, and
                // updateHello moves the due time to 1600.
                if (System.currentTimeMillis() / 1000 - lastUpdateHello >= 0) {
                    updateHello()
                }
            }
        }

        // Consume the mouse wheel delta while the section is hovered
        onHover {
            // LWJGL's getDWheel returns the wheel movement since the previous call, so reading it
            // here discards that movement for other readers.
            Mouse.getDWheel()
        }

        // The flex is 186 wide and each tile is 93 wide, so rows wrap after two tiles.
        val flex = Flex().apply {
            flexDirection = FlexDirection.RIGHT
            flexSpacing = 0.0
            size = V3(186.0, 0.0)
            overflowWrap = true
        }

        // The handler scrolls the flex, and its visible height is kept in sync below.
        val handler = ScrollHandler(flex)

        val mask = RectangleElement()

        // The masked rectangle wraps the flex and serves as its visible window.
        mask.apply {
            size = V3(186.0, 0.0)
            color = WHITE
            colorMask = false
            this.mask = true
            +flex
            afterRender {
                // Scrolling and resizing happen only while chat is open and this section is the
                // current one.
                if (isChatScreen() && chatOverlay.currentSection == this@ValentineSection) {
                    handler.update()
                    // Fills the overlay height below the mask's offset, less 14: an overlay of 300
                    // with an offset of 60 gives 226.
                    val newSizeY = chatOverlay.size.y - offset.y - 14
                    if (size.y != newSizeY) {
                        size.y = newSizeY
                        handler.sizeYMain = newSizeY
                    }
                }
            }
        }

        body.plus(mask)
        body.plus(title)

        // Each notify message triggers a notification and then a poll, so the new valentine
        // appears in the grid.
        UIEngine.registerChannel("valentine:notify") {
            val data = gson.fromJson(readString(), ValentineNotify::class.java)

            val valentine = data.valentine
            val source = valentine.source
            val message = valentine.message

            // The source line is appended only when the source is non-null.
            val notifyData = Notification(
                NotificationData(
                    null,
                    "valentine_notify",
                    "\uE19A Вам валентинка!\n${message}${if (source == null) "" else "\nОт ${source}"}",
                    0x4B4B4B,
                    0x363636,
                    5000L,
                    null,
                    null,
                    true,
                )
            )

            // The notifyValentine setting chooses between push and pushSelection.
            if (settings.notifyValentine)
                notificationOverlay.push(notifyData)
            else
                notificationOverlay.pushSelection(notifyData)

            updateHello()
        }

        UIEngine.registerChannel("valentine:response") {
            val data = gson.fromJson(readString(), ValentineResponse::class.java)

            val result = data.result
            // The dialog and screen close on every result, before the message is printed.
            sendValentineGui.close()
            clientApi.minecraft().displayScreen(null)
            // A result of 0 means success; any other value prints the server's errMsg in red.
            if (result == 0) {
                clientApi.chat().printChatMessage("§aВалентинка отправлена!")
                return@registerChannel
            } else {
                clientApi.chat().printChatMessage("§c" + data.errMsg)
            }

        }

        UIEngine.registerChannel("valentine:hello") {
            val data = gson.fromJson(readString(), ValentineData::class.java)


            val topSection = chatOverlay.valentineTopSection

            // The top list is cleared and rebuilt with rank = index + 1. A malformed id makes
            // UUID.fromString throw, which stops the remaining entries from being added.
            topSection.clearTopUsers()

            data.rating.forEachIndexed { index, topInfoData ->

                val user = topInfoData.user
                topSection.addTopUser(
                    TopElement(
                        index + 1,
                        UUID.fromString(user.id),
                        user.displayName,
                        topInfoData.total,
                        topInfoData.skins
                    )
                )
            }


            // The grid is emptied and then refilled in the order the server returns.
            flex.children.clear()

            valentines = data.valentines.toMutableList()

            for (valentine in valentines) {
                flex.addChild(valentineTile(valentine))
            }


            val playerData = data.player
            countValentine = playerData.total

            skins = playerData.skins.toMutableMap()


        }
    }


    /**
     * Builds one 93×93 tile. It shows the heart texture for the skin, overlays the wrapped message
     * with the source on a final line, and grows when hovered.
     */
    fun valentineTile(valentine: ValentineSkinData): RectangleElement {
        return RectangleElement().apply {


            size = V3(93.0, 93.0)

            val skin = valentine.skin
            val source = valentine.source
            val message = valentine.message


            +RectangleElement().apply {
                size = V3(93.0, 93.0)
                align = CENTER
                origin = CENTER
                color = WHITE
                textureLocation = ResourceLocation.of("socials", "heart/${skin}")
                +TextElement().apply {
                    lineHeight = 12.0
                    emptyLineHeight = 12.0

                    // The message is wrapped to 75 font pixels and the lines are joined with
                    // newlines; the text is then drawn at 0.75 scale.
                    val formatMsg = clientApi.fontRenderer().listFormattedStringToWidth(message, 75)
                        .joinToString("\n")

                    content = formatMsg + if (source == null) "" else "\n${source}"
                    shadow = true

                    align = CENTER
                    origin = CENTER
                    offset = V3(0.0, -5.0)
                    scale = V3(0.75, 0.75)
                }

                onHover {
                    animate(0.13, Easings.CIRC_OUT) {
                        // Over 0.13 it eases to 1.25 while hovered and back to 1.0 when the cursor
                        // leaves.
                        scale = if (hovered) V3(1.25, 1.25) else V3(1.0, 1.0)
                    }
                }
            }


        }
    }

}

/**
 * A single shared instance, opened by the send button and closed by the response handler.
 */
val sendValentineGui: SendValentineGui = SendValentineGui()
