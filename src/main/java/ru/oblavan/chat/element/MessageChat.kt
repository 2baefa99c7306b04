/*
 * Builds one row of the chat message list from an MssData record, as a RectangleElement 281 wide
 * whose height follows its content. The init block strips formatting codes, picks a message type
 * from an optional prefix, and builds one of four layouts: a chat bubble with head, nick, time and
 * text; a coloured icon tile; a gift card that opens a reward menu; or a centred grey info line.
 * Bubbles from a fixed set of sender ids get a palette and a self-rescheduling falling-line
 * animation run through UIEngine.schedule, which stops once the row leaves mainMenu.messageList.
 * Per-frame afterRender hooks act only while mainMenu.opened is true, and right-clicks on bubble
 * parts go through showRightClickMenu.
 */
package ru.oblavan.chat.element

import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.max
import kotlin.math.roundToInt
import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.data.MssData
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.Task
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.BLACK_0
import ru.oblavan.uiengine.utility.BLUE_0
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.BLUE_62
import ru.oblavan.uiengine.utility.BLUE_DARK_62
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_0
import ru.oblavan.uiengine.utility.GRAY_28
import ru.oblavan.uiengine.utility.GRAY_62
import ru.oblavan.uiengine.utility.GRAY_DARK_62
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ORANGE_0
import ru.oblavan.uiengine.utility.ORANGE_28
import ru.oblavan.uiengine.utility.ORANGE_62
import ru.oblavan.uiengine.utility.ORANGE_DARK_62
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.PINK_0
import ru.oblavan.uiengine.utility.PINK_28
import ru.oblavan.uiengine.utility.PINK_62
import ru.oblavan.uiengine.utility.PINK_DARK_62
import ru.oblavan.uiengine.utility.RED_0
import ru.oblavan.uiengine.utility.RED_28
import ru.oblavan.uiengine.utility.RED_62
import ru.oblavan.uiengine.utility.RED_DARK_62
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.YELLOW_0
import ru.oblavan.uiengine.utility.YELLOW_28
import ru.oblavan.uiengine.utility.YELLOW_62
import ru.oblavan.uiengine.utility.YELLOW_DARK_62
import ru.oblavan.util.RenderHead
import ru.oblavan.spinningGlowTexture
import ru.oblavan.giftTexture

/**
 * Every layout sets size.x to 281, so all rows share one width and differ only in height;
 * messageData is read once, in init, so changing it afterwards does not rebuild the row.
 */
class MessageChat(
    mainMenu: MainMenu,
    chatSelection: ChatSelection,
    var messageData: MssData
) : RectangleElement() {

    init {
        enabled = false

        val font = UIEngine.clientApi.fontRenderer()

        // Compared with the sender below; the result mirrors the bubble to the right with the
        // bottom-right corner left square, and picks the sent or received gift caption.
        val youUuid = UIEngine.clientApi.minecraft().player.uniqueID

        val chatId = messageData.chatId
        val sendMessage = messageData.text
        val senderId = messageData.senderId
        // UUID.fromString throws IllegalArgumentException when senderId is not in UUID form, so
        // such a record fails the whole row's construction.
        val senderUuid = UUID.fromString(senderId)
        val createdOn = messageData.createdOn

        val youMessage = senderUuid == youUuid
        // Both strings come from createdOn in the system time zone: for a local time of 9:05:03
        // the mini form is "09:05", while the full form adds day, month name, year and seconds, as
        // in "<day> <month> <year> г. 09:05:03".
        val miniTime = getFullTime(createdOn, false, true)
        val fullTime = getFullTime(createdOn, false, false)

        // Drops each § together with the one character after it, so type detection and width
        // wrapping work on plain text.
        val stripped = sendMessage.replace(Regex("§."), "")
        // Then drops each ¨ together with the six characters after it and joins all lines, so the
        // text is re-wrapped from a single line below.
        val colorless = stripped.replace(Regex("¨......"), "").replace("\n", "")

        var typeSplit: List<String> = emptyList()
        var type = "MSG"
        var msg = colorless
        // Both markers are removed wherever they occur before splitting on ':'; "%REWARD%ICON:3:7"
        // gives ["ICON", "3", "7"], so type ICON and msg "3". Only parts[1] becomes msg, so text
        // after a second colon is not shown. A malformed payload leaves type MSG, and msg keeps
        // the full text, prefix included.
        if (msg.startsWith("%$chatId%") || msg.startsWith("%REWARD%")) {
            val parts = msg.replace("%$chatId%", "").replace("%REWARD%", "").split(":")
            if (isWellFormedTyped(parts)) {
                typeSplit = parts
                type = parts[0]
                msg = parts[1]
            }
        }

        // Wraps to 200 pixels with the client font renderer and rejoins the lines with '\n'; TEXT
        // and MSG display this wrapped form, while the copy menu gets the unwrapped msg.
        val messageText = font.listFormattedStringToWidth(msg, 200).joinToString("\n")

        // A type that passes isWellFormedTyped but matches none of these branches adds no children
        // and sets no size.
        when (type) {
            "MSG" -> {

                val bubble = CarvedRectangle().apply {
                    carveSize = 2.0
                    align = if (youMessage) RIGHT else LEFT
                    origin = if (youMessage) RIGHT else LEFT
                    color = if (youMessage) Color(21, 53, 98) else Color(56, 56, 56)
                    disableBottomLeftCarved = !youMessage
                    disableBottomRightCarved = youMessage
                }

                val messageLength = messageText.length
                // A big smile is a message whose whole wrapped text is one of mainMenu.smiles.
                // Scale is max(5 - max(0, length - 5), 1): length 2 gives 5, length 7 gives 3, and
                // length 9 or more gives 1. sizeXSmile is length * 8 * scale, so a 2-character
                // smile is 80 wide.
                val bigSmile = mainMenu.smiles.contains(messageText)
                val scaleMsg = if (bigSmile) Math.max(5.0 - max(0, messageLength - 5), 1.0) else 1.0
                var sizeXSmile = if (bigSmile) messageLength * (8 * scaleMsg) else 0.0

                // Column at offset 5,5 inside the bubble: a header row (head, nick, time) above
                // the message text, 6 apart.
                val info = Flex().apply {
                    flexDirection = FlexDirection.DOWN
                    flexSpacing = 6.0

                    align = TOP_LEFT
                    origin = TOP_LEFT

                    offset = V3(5.0, 5.0)

                    +Flex().apply {
                        flexDirection = FlexDirection.RIGHT
                        flexSpacing = 4.0

                        // Kept in a local so the nick hook below can pass a new name to the head
                        // and reload it.
                        val head = +RenderHead(senderUuid, senderId).apply {
                            size = V3(8.0, 8.0)
                        }

                        +TextElement().apply {
                            // One specific name gets the §c prefix both here and in the per-frame
                            // check, so the two forms stay comparable.
                            var nickName = chatSelection.getUserNick(senderUuid)
                            if (nickName == "ExampleUser") {
                                nickName = "§c$nickName"
                            }

                            content = nickName

                            // Re-reads the nick every frame while the menu is open; it updates the
                            // text and head only when the prefixed name differs, so an unchanged
                            // nick does not reload the head each frame.
                            afterRender {
                                if (mainMenu.opened) {
                                    var newNickname = chatSelection.getUserNick(senderUuid)
                                    if (newNickname == "ExampleUser") {
                                        newNickname = "§c$newNickname"
                                    }
                                    if (content != newNickname) {
                                        content = newNickname
                                        head.nickname = newNickname
                                        head.reload()
                                    }
                                }
                            }

                        }

                        +TextElement().apply {
                            content = miniTime

                            color = Color(255, 255, 255, 0.28)

                            onHover {
                                // Tooltips are skipped while list hovering is off or a sub-menu is
                                // open; otherwise hovering shows the full time and leaving clears
                                // it.
                                if (!mainMenu.hoverListMessages) return@onHover
                                if (mainMenu.hasOpenUnderMenu()) return@onHover
                                if (hovered) {
                                    mainMenu.sendToolTip(fullTime)
                                } else {
                                    mainMenu.sendToolTip()
                                }
                            }
                        }

                        // The header row, the info column and the bubble each register the same
                        // menu, so a right-click on any part of the bubble opens it with the
                        // stripped, unwrapped msg.
                        onRightClick {
                            showRightClickMenu(mainMenu, chatSelection, senderUuid, msg)
                        }

                        // Both Flex containers call update() before info.size is read below for
                        // the bubble size.
                        update()
                    }

                    +TextElement().apply {
                        lineHeight = 12.0
                        emptyLineHeight = 12.0

                        localDisable = true

                        content = messageText

                        // Only the text is scaled; the bubble height grows through plus below, not
                        // through info.size.
                        scale = V3(scaleMsg, scaleMsg, 1.0)
                    }

                    onRightClick {
                        showRightClickMenu(mainMenu, chatSelection, senderUuid, msg)
                    }

                    update()
                }

                bubble.addChild(info)

                // Width is the larger of the smile width and the column width, plus 10. Height
                // adds (scale - 1) * 8, so a scale-5 smile adds 32. The row copies the bubble
                // height.
                val sizeX = max(sizeXSmile + 10, info.size.x + 10)
                var plus = if (bigSmile) (scaleMsg - 1) * 8 else 0.0
                bubble.size = V3(sizeX, info.size.y + 8 + plus)
                size = V3(281.0, bubble.size.y)

                // A scaled smile gets the BLACK_0 fill, and the scaleMsg <= 1 check below keeps it
                // out of the sender palette and the rain.
                if (scaleMsg > 1) {
                    bubble.color = BLACK_0
                }

                // Same size as the bubble and centred in it; it holds the falling lines and is
                // added only for the listed senders.
                val rain = RectangleElement().apply {
                    size = V3(sizeX, info.size.y + 8 + plus)
                    align = CENTER
                    origin = CENTER

                    offset = V3(0.0, 0.0)
                }

                // Each listed id maps to one palette below: ids ending 1 orange, 2 red, 4 blue, 5
                // yellow, 3 and 6 pink.
                val superUsers = listOf(
                    "00000000-0000-4000-8000-000000000001",
                    "00000000-0000-4000-8000-000000000002",
                    "00000000-0000-4000-8000-000000000003",
                    "00000000-0000-4000-8000-000000000004",
                    "00000000-0000-4000-8000-000000000005",
                    "00000000-0000-4000-8000-000000000006",
                )

                val zentofx = senderId == "00000000-0000-4000-8000-000000000001"
                val rigb0s = senderId == "00000000-0000-4000-8000-000000000002"
                val pony = senderId == "00000000-0000-4000-8000-000000000006"
                val butowka = senderId == "00000000-0000-4000-8000-000000000003"
                val derby = senderId == "00000000-0000-4000-8000-000000000004"
                val zenkaliks = senderId == "00000000-0000-4000-8000-000000000005"

                if (superUsers.contains(senderId) && scaleMsg <= 1) {
                    bubble.apply {

                        outLineSize = 1.0

                        // Each palette gives four shades: DARK_62 fills the bubble, 28 outlines it
                        // and colours lines on their way up and down, 0 starts and ends each line,
                        // and 62 is the peak colour.
                        val colorBackground = if (zentofx) {
                            ORANGE_DARK_62
                        } else if (rigb0s) {
                            RED_DARK_62
                        } else if (derby) {
                            BLUE_DARK_62
                        } else if (zenkaliks) {
                            YELLOW_DARK_62
                        } else if (pony || butowka) {
                            PINK_DARK_62
                        } else {
                            GRAY_DARK_62
                        }

                        val colorLine = if (zentofx) {
                            ORANGE_28
                        } else if (rigb0s) {
                            RED_28
                        } else if (derby) {
                            BLUE_28
                        } else if (zenkaliks) {
                            YELLOW_28
                        } else if (pony || butowka) {
                            PINK_28
                        } else {
                            GRAY_28
                        }

                        val colorLineNull = if (zentofx) {
                            ORANGE_0
                        } else if (rigb0s) {
                            RED_0
                        } else if (derby) {
                            BLUE_0
                        } else if (zenkaliks) {
                            YELLOW_0
                        } else if (pony || butowka) {
                            PINK_0
                        } else {
                            GRAY_0
                        }

                        val colorLineMax = if (zentofx) {
                            ORANGE_62
                        } else if (rigb0s) {
                            RED_62
                        } else if (derby) {
                            BLUE_62
                        } else if (zenkaliks) {
                            YELLOW_62
                        } else if (pony || butowka) {
                            PINK_62
                        } else {
                            GRAY_62
                        }

                        color = colorBackground
                        outLineColor = colorLine

                        +rain

                        // Spawns falling lines across the bubble and restarts itself every 2 seconds
                        fun startRain() {
                            // One column every 5 pixels: a 100-wide bubble gives round(95 / 5) =
                            // 19 columns at x = 5, 10 … 95. Column i starts after a random delay
                            // in [0, i + 1) seconds.
                            val count = ((rain.size.x - 5) / 5).roundToInt()

                            val tasks = arrayOfNulls<Task>(count)
                            for (i in 0 until count) {
                                val delay = Math.random() * (i + 1)
                                tasks[i] = UIEngine.schedule(delay) {
                                    // The children check caps live lines at count; a slot that
                                    // finds the cap reached, the menu closed, the row disabled or
                                    // a sub-menu open adds nothing this round.
                                    if (mainMenu.opened && this@MessageChat.enabled && !mainMenu.hasOpenUnderMenu() && rain.children.size + 1 <= count) {

                                        // Attached only for the orange palette, where the line
                                        // shrinks to 1x1 and carries this 5x5 spinning glow
                                        // instead.
                                        val snow = RectangleElement().apply {
                                            size = V3(5.0, 5.0)
                                            align = CENTER
                                            origin = CENTER
                                            textureLocation = spinningGlowTexture
                                            color = colorLine

                                            afterRender {
                                                if (mainMenu.opened && !mainMenu.hasOpenUnderMenu() && this@MessageChat.enabled) {
                                                    // Adds 0.003 radians per rendered frame.
                                                    rotation.radians += 3 * 0.001
                                                    if (rotation.radians >= Double.MAX_VALUE) {
                                                        rotation.radians = 0.0
                                                    }
                                                }
                                            }
                                        }

                                        val line = RectangleElement().apply {
                                            // Random height from 4 to 14; the line starts at the
                                            // top edge in the 0 shade.
                                            size = V3(1.0, 4 + (Math.random() * 10))
                                            align = TOP_LEFT
                                            origin = TOP_LEFT
                                            offset = V3(5.0 * (i + 1), 0.0)
                                            color = colorLineNull

                                            if (zentofx) {
                                                size = V3(1.0, 1.0)
                                                +snow
                                            }

                                        }

                                        rain.addChild(line)

                                        // Over 1 second the line slides until its bottom meets the
                                        // rain's bottom edge. The colour chain runs 0.33 + 0.33 +
                                        // 0.33 + 0.01 = 1.0 second through 28, 62, 28 and back to
                                        // 0, and the snow scale goes 0.5, 1, 0.5, 0 along with it.
                                        bubble.animate(1.0) { line.offset.y = rain.size.y - line.size.y }
                                        bubble.animate(0.33) {
                                            line.color = colorLine

                                            if (zentofx) {
                                                snow.scale = V3(0.5, 0.5)
                                            }
                                        }.thenAnimate(0.33) {
                                            line.color = colorLineMax

                                            if (zentofx) {
                                                snow.scale = V3(1.0, 1.0)
                                            }
                                        }.thenAnimate(0.33) {
                                            line.color = colorLine

                                            if (zentofx) {
                                                snow.scale = V3(0.5, 0.5)
                                            }
                                        }.thenAnimate(0.01) {
                                            line.color = colorLineNull

                                            if (zentofx) {
                                                snow.scale = V3(0.0, 0.0)
                                            }
                                        }

                                        // Removal after 1 second matches the end of the slide and
                                        // of the colour chain, and frees a slot under the cap.
                                        UIEngine.schedule(1.0) {
                                            rain.removeChild(line)
                                        }

                                    }
                                }
                            }

                            // One round's start delays reach up to count seconds, which can exceed
                            // this 2 second period, so rounds overlap; the cap above keeps the
                            // number of live lines bounded. A row dropped from the message list
                            // (the chat reloaded or switched) starts no further round.
                            UIEngine.schedule(2.0) {
                                if (this@MessageChat in mainMenu.messageList.children) startRain()
                            }
                        }

                        startRain()
                    }
                }

                // Recomputes the bubble size from the current column size, for example after a
                // nick change widens the header, and resizes rain and the row height with it; each
                // size is written only when it differs.
                fun updateSize() {
                    val newPlus = if (bigSmile) (scaleMsg - 1) * 8 else 0.0
                    val newSizeX = max(sizeXSmile + 10, info.size.x + 10)
                    val newSizeY = info.size.y + 8 + newPlus

                    if (bubble.size.x != newSizeX) {
                        bubble.size.x = newSizeX
                        rain.size.x = newSizeX
                    }
                    if (bubble.size.y != newSizeY) {
                        bubble.size.y = newSizeY
                        rain.size.y = newSizeY

                        size.y = newSizeY
                    }
                }

                // Applies the size once at build time; the bubble's afterRender hook repeats it
                // each frame while the menu is open.
                updateSize()

                bubble.apply {
                    afterRender {
                        if (!mainMenu.opened) return@afterRender
                        updateSize()
                    }

                    onRightClick {
                        showRightClickMenu(mainMenu, chatSelection, senderUuid, msg)
                    }
                }

                +bubble
            }
            "ICON" -> {
                //%%:%id верхушки%:%id цвета%
                size = V3(281.0, 38.0)

                // isWellFormedTyped has already checked that both fields parse as Int, so these
                // toInt calls do not throw.
                val idIcon = typeSplit[1].toInt()
                val idColor = typeSplit[2].toInt()

                // The icon text and tile colour are looked up by id, then drawn as a 34x34 tile
                // centred in a 38-high row.
                val iconContent = chatSelection.getIconsIcon(idIcon)
                val iconColor = chatSelection.getColorIcon(idColor)

                +CarvedRectangle().apply {
                    carveSize = 2.125
                    size = V3(34.0, 34.0)
                    align = CENTER
                    origin = CENTER
                    color = iconColor

                    +TextElement().apply {
                        content = iconContent

                        align = CENTER
                        origin = CENTER
                        offset = V3(2.125, 1.0625)
                        scale = V3(2.125, 2.125)
                    }
                }
            }
            "P13N" -> {
                // Payload "abc;Gift" gives uuid "abc" and title "Gift". Without ';' the random
                // uuid and "Error name" are kept, and with ';' but no title only the uuid is
                // replaced. msg is only the part before any further ':'.
                var uuid = UUID.randomUUID().toString()
                var title = "Error name"

                if (msg.contains(";")) {
                    val data = msg.split(";")
                    uuid = data[0]
                    if (data.size >= 2) {
                        title = data[1]
                    }
                }

                // 130x136 card: caption at the top, a rotating glow behind the gift texture, and
                // the open button at the bottom.
                val center = +CarvedRectangle().apply {
                    carveSize = 2.0
                    outLineSize = 1.0
                    size = V3(130.0, 136.0)
                    align = CENTER
                    origin = CENTER
                    color = ORANGE_DARK_62
                    outLineColor = ORANGE_28

                    +TextElement().apply {
                        localDisable = true

                        content =
                            if (youMessage) "Вы отправили подарок" else "Вам прислали подарок"

                        align = TOP
                        origin = TOP
                        offset = V3(0.0, 7.0)

                        color = ORANGE_LIGHT
                    }

                    +RectangleElement().apply {
                        size = V3(100.0, 100.0)
                        align = TOP
                        origin = TOP
                        offset = V3(0.0, 13.0)

                        +RectangleElement().apply {
                            size = V3(100.0, 100.0)
                            align = CENTER
                            origin = CENTER

                            textureLocation = spinningGlowTexture

                            color = ORANGE_LIGHT

                            afterRender {
                                if (mainMenu.opened && !mainMenu.hasOpenUnderMenu() && this@MessageChat.enabled) {
                                    // Turns 0.003 radians per rendered frame, only while the menu
                                    // is open, no sub-menu is open and the row is enabled.
                                    rotation.radians += 3 * 0.001

                                    if (rotation.radians >= Double.MAX_VALUE) {
                                        rotation.radians = 0.0
                                    }
                                }
                            }
                        }
                    }

                    +RectangleElement().apply {
                        size = V3(72.0, 72.0)
                        align = TOP
                        origin = TOP
                        offset = V3(0.0, 27.0)

                        textureLocation = giftTexture

                        color = WHITE
                    }

                    +DynamicButton("Посмотреть подарок", ColorButton.ORANGE).apply {
                        dynamicSizeX = 116.0
                        align = BOTTOM
                        origin = BOTTOM
                        offset = V3(0.0, -7.0)

                        onLeftClick {
                            // Passes the uuid and title parsed above to the reward menu.
                            mainMenu.rewardP13NEMenu.open(uuid, title)
                        }

                        // select is refreshed from hasOpenUnderMenu on each frame only while the
                        // menu is open.
                        afterRender {
                            if (mainMenu.opened) {
                                select = mainMenu.hasOpenUnderMenu()
                            }
                        }
                    }
                }

                // Row height is the card height plus 4.
                size = V3(281.0, center.size.y + 4)
            }
            "TEXT" -> {
                val bubble = CarvedRectangle().apply {
                    carveSize = 2.0
                    outLineSize = 1.0
                    align = CENTER
                    origin = CENTER
                    color = Color(54, 54, 54)
                    outLineColor = Color(75, 75, 75)
                }

                val infoMessage = bubble.run {
                    +TextElement().apply {
                        lineHeight = 12.0
                        emptyLineHeight = 12.0

                        localDisable = true

                        // "%n%" becomes a space after wrapping, so the line breaks were chosen on
                        // the text that still held the marker.
                        content = messageText.replace("%n%", " ")


                        align = CENTER
                        origin = CENTER
                        offset = V3(0.0, 1.0)

                        color = Color(112, 112, 112)
                    }
                }

                // The bubble is 22 wider and 8 taller than the text, and the row adds 4 more to
                // the height.
                bubble.size = V3(infoMessage.size.x + 22.0, infoMessage.size.y + 8.0)

                size = V3(281.0, bubble.size.y + 4)

                +bubble
            }
        }
    }

    /**
     * Needs at least a type and a payload; ICON also needs two integer fields, so "ICON:x:7" fails
     * and the message stays MSG.
     */
    private fun isWellFormedTyped(parts: List<String>): Boolean {
        if (parts.size < 2) return false
        if (parts[0] == "ICON") {
            return parts.size >= 3 && parts[1].toIntOrNull() != null && parts[2].toIntOrNull() != null
        }
        return true
    }

    /**
     * minor is checked before mini: minor gives "d.MM.yyyy г. HH:mm", mini gives "HH:mm", and
     * neither gives the long form with month name and seconds. Hours, minutes, seconds and the
     * numeric month are padded to two digits by hand.
     */
    private fun getFullTime(time: String, minor: Boolean, mini: Boolean): String {
        // OffsetDateTime.parse expects ISO-8601 text with an offset and throws
        // DateTimeParseException otherwise; the instant is then moved to the system default zone.
        val offsetDateTime = OffsetDateTime.parse(time)
        val zonedDateTime = offsetDateTime.toInstant().atZone(ZoneId.systemDefault())

        // monthValue runs from 1 to 12, so monthNames[month - 1] is always in range.
        val monthNames = listOf(
            "января",
            "февраля",
            "марта",
            "апреля",
            "мая",
            "июня",
            "июля",
            "августа",
            "сентября",
            "октября",
            "ноября",
            "декабря"
        )

        val dayOfMonth = zonedDateTime.dayOfMonth
        val month = zonedDateTime.monthValue
        val year = zonedDateTime.year
        val hour = zonedDateTime.hour
        val minute = zonedDateTime.minute
        val second = zonedDateTime.second


        val timeSend = "${if (hour < 10) "0$hour" else hour}:${if (minute < 10) "0$minute" else minute}"

        return if (minor)
            "$dayOfMonth.${if (month < 10) "0$month" else month}.$year г. $timeSend"
        else if (mini)
            timeSend
        else
            "$dayOfMonth ${monthNames[month - 1]} $year г. $timeSend:${if (second < 10) "0$second" else second}"
    }

    private fun showRightClickMenu(
        mainMenu: MainMenu,
        chatSelection: ChatSelection,
        senderUuid: UUID,
        messageText: String
    ) {
        // Two entries: the nick is looked up when the entry is clicked, not when the menu opens,
        // and the text entry copies the msg captured at build time.
        val clipboard = UIEngine.clientApi.clipboard()
        val menus = arrayOf(
            ContextDataMenu("Копировать ник", "\ue418") {
                clipboard.content = chatSelection.getUserNick(senderUuid)
            },
            ContextDataMenu("Копировать текст", "\ue419") {
                clipboard.content = messageText
            }
        )

        mainMenu.sendContextMenu(*menus)
    }

}
