/*
 * Drives a chat settings overlay with five screens: chat info, icon and title editing, the member
 * list, a friend picker for adding members, and a delete captcha. The open* methods switch between
 * the screens, and each one shows one screen and hides or closes the others. Render hooks read
 * chatData, which open sets, and keep the labels, badges, buttons and selections in step with it.
 * While chatData is null those hooks and the permission checks do nothing. Every change is sent as
 * a slash command through the client chat API, and the reply is never awaited here.
 */
package ru.oblavan.chat.ui.under

import com.google.common.collect.Lists
import java.util.Locale
import java.util.Random
import java.util.UUID
import ru.oblavan.chat.ChatSelection
import ru.oblavan.chat.element.CaptchaElement
import ru.oblavan.chat.element.FriendList
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.data.ChatData
import ru.oblavan.data.hasChatIndividualNotify
import ru.oblavan.data.setChatIndividualNotify
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.element.switchs.SwitchElement
import ru.oblavan.uiengine.element.switchs.SwitchType
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.sameColor
import ru.oblavan.util.RenderHead

/**
 * Full-screen darkened overlay. open(data) must be called before anything is shown, because it
 * stores the chat and resets the selection state that every screen reads.
 */
class SettingChatMenu(private val gui: MainMenu, private val chatSelection: ChatSelection) : CarvedRectangle() {

    /**
     * Chat being edited, set only by open. Render hooks, permission checks and command senders all
     * skip their work while it is null.
     */
    private var chatData: ChatData? = null
    /**
     * Index into chatSelection.icons picked on the change screen. groupChangeClick compares it
     * with the stored icon before sending an icon change.
     */
    private var selectIcon = 0
    /**
     * Index into chatSelection.colors. It is paired with selectIcon as "icon:color" when sent.
     */
    private var selectColor = 0

    // A value the search input can never hold, so the member list is rebuilt on the next render
    private var oldContentMembersSearch = "LOAD"

    /**
     * Title field of the change screen. Its Enter key is bound to groupChangeClick further down,
     * where it is added to groupChange.
     */
    private val input = InputElement(gui).apply {
        this.carveSize = 2.0
        this.outLineSize = 1.0
        this.size = V3(140.0, 19.0)
        this.align = BOTTOM
        this.origin = BOTTOM
        this.offset = V3(0.0, -37.0)
        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)
        this.hint = "Название беседы"

        +TextElement().also { icon ->
            icon.content = "\ue0cb"
            icon.align = RIGHT
            icon.origin = RIGHT
            icon.offset = V3(x = -6.0, y = 0.5)
            icon.color = Color(112, 112, 112)
        }
    }

    /**
     * Member search field. Input is capped at 16 characters from the allowed set, and its content
     * drives the rebuild of listMembersFlex.
     */
    private val inputMembersList = InputElement(gui).apply {
        this.carveSize = 2.0
        this.outLineSize = 1.0
        this.size = V3(140.0, 19.0)
        this.align = TOP
        this.origin = TOP
        this.offset = V3(0.0, 7.0, 100.0)
        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)
        this.maxSymbol = 16
        this.allowSymbols = "qwertyuiopasdfghjklzxcvbnmйцукенгшщзхъфывапролджэячсмитьбюё0123456789_"
        this.hint = "Поиск по беседе"

        +TextElement().also { icon ->
            icon.content = "\ue0cd"
            icon.align = RIGHT
            icon.origin = RIGHT
            icon.offset = V3(x = -6.0, y = 0.5)
            icon.color = Color(112, 112, 112)
        }
    }

    /**
     * Vertical list of member rows. It is rebuilt only when the search text differs from
     * oldContentMembersSearch, not on every frame.
     */
    private val listMembersFlex = Flex().apply {
        this.flexDirection = FlexDirection.DOWN
        this.flexSpacing = 0.0
        this.align = TOP_LEFT
        this.origin = TOP_LEFT

        // Rebuild check run in this Flex's render hook. Nothing is rebuilt while the GUI is
        // closed.
        afterRender {
            if (gui.opened) {
                val newContent = inputMembersList.content
                if (oldContentMembersSearch != newContent) {
                    oldContentMembersSearch = newContent
                    // Old rows are dropped and the scroll offset returns to 0, so a new filter
                    // result always starts at the top.
                    children.clear()
                    this.offset.y = 0.0

                    chatData?.run {

                        val chatId = this.id
                        val chatOperatorsList = this.chatOperatorsList
                        // creatorId must be a valid UUID string, because UUID.fromString throws on
                        // malformed input.
                        val adminUuid = UUID.fromString(this.creatorId)
                        val meUuid = UIEngine.clientApi.minecraft().player.uniqueID
                        val meAdmin = meUuid == adminUuid
                        // Operators are stored as UUID strings, so the player's UUID is converted
                        // with toString before the lookup.
                        val meOperator = chatOperatorsList.contains(meUuid.toString())

                        var members = this.members

                        // Case-insensitive substring match with Locale.ROOT. For example, a search
                        // of "ste" keeps "Steve" and "xSTEx". An empty search keeps everyone.
                        if (newContent.isNotEmpty())
                            members = members.filter {
                                it.username.lowercase(Locale.ROOT).contains(newContent.lowercase(Locale.ROOT))
                            }

                        // Covers both a chat with no members and a search that matches nobody.
                        if (members.isEmpty()) {
                            +RectangleElement().apply {
                                this.size = V3(152.0, 133.0)
                                +TextElement().apply {
                                    this.lineHeight = 12.0
                                    this.emptyLineHeight = 12.0
                                    this.content = "Нет участников\n\uf03b"
                                    this.align = CENTER
                                    this.origin = CENTER
                                    this.scale = V3(1.5, 1.5)
                                }
                            }
                        } else
                            // Creator first, then moderators, then everyone else
                            members.sortedBy {
                                // sortedBy is stable, so members in the same rank keep their
                                // stored order. For example, [user, op, creator] becomes [creator,
                                // op, user].
                                when {
                                    UUID.fromString(it.uuid) == adminUuid -> 0
                                    chatOperatorsList.contains(it.uuid) -> 1
                                    else -> 2
                                }
                            }
                                .forEach {
                                    val uuid = it.uuid
                                    val uuidUser = UUID.fromString(uuid)
                                    val username = it.username
                                    val admin = adminUuid == uuidUser

                                    +CarvedRectangle().apply {
                                        this.carveSize = 2.0
                                        this.size = V3(152.0, 19.0)
                                        // The row starts fully transparent, and the hover handler
                                        // at the end of the row fades the alpha between 0 and 1.
                                        this.color = Color(42, 102, 189, 0.0)

                                        +Flex().apply {
                                            this.flexDirection = FlexDirection.RIGHT
                                            this.flexSpacing = 5.0
                                            this.align = LEFT
                                            this.origin = LEFT
                                            this.offset = V3(7.0, 0.0)

                                            +RenderHead(uuidUser, username).apply {
                                                this.size = V3(8.0, 8.0)
                                            }

                                            +TextElement().apply {
                                                this.localDisable = true
                                                this.content = username
                                                this.color = WHITE
                                            }

                                            // Only the creator and moderators get a role badge,
                                            // and its tooltip names the role.
                                            if (admin || chatOperatorsList.contains(uuid))
                                                +TextElement().apply {
                                                    this.content = if (admin) "\ue3eb" else "\ue404"
                                                    this.onHover {
                                                        if (hovered) gui.sendToolTip("${if (admin) "Создатель" else "Модератор"} беседы")
                                                        else gui.sendToolTip()
                                                        animate(0.13, Easings.CIRC_OUT) {
                                                            color = if (hovered) GRAY_LIGHT else WHITE
                                                        }
                                                    }
                                                }
                                        }

                                        +Flex().apply {
                                            this.flexDirection = FlexDirection.RIGHT
                                            this.flexSpacing = 7.0
                                            this.align = RIGHT
                                            this.origin = RIGHT
                                            this.offset = V3(x = -6.0, y = 0.5)

                                            if ((meAdmin || meOperator && !chatOperatorsList.contains(uuid)) && uuidUser != adminUuid && uuidUser != meUuid)
                                                +TextElement().apply {
                                                    this.content = "\ue415"
                                                    this.color = WHITE
                                                    this.onHover {
                                                        if (hovered) gui.sendToolTip("Кикнуть игрока")
                                                        else gui.sendToolTip()
                                                        animate(0.13, Easings.CIRC_OUT) {
                                                            color = if (hovered) GRAY_LIGHT else WHITE
                                                        }
                                                    }
                                                    // The kick runs only after confirmation. "Yes"
                                                    // returns to the info screen first and then sends
                                                    // the kick command with the chat id and target UUID.
                                                    // "No" does nothing.
                                                    this.onLeftClick {
                                                        gui.sendContextMenu(
                                                            ContextDataMenu(
                                                                "Да, хочу кикнуть",
                                                                "\uE0EB"
                                                            ) {
                                                                openMain()
                                                                UIEngine.clientApi.chat().sendChatMessage("/@mss-kick-group-member NOTIFY_KICK $chatId $uuid")
                                                            },
                                                            ContextDataMenu(
                                                                "Нет, я передумал",
                                                                "\uE0EC"
                                                            ) {}
                                                        )
                                                    }
                                                }
                                        }

                                        // Fades the row highlight in and out, starting from the
                                        // transparent color set above.
                                        this.onHover {
                                            animate(0.13, Easings.CIRC_OUT) {
                                                color.alpha = if (hovered) 1.0 else 0.0
                                            }
                                        }
                                    }
                                }
                    }
                }
            }
        }
    }

    /**
     * Member list screen: a search field at the top, a scrolling list and Add and Back buttons at
     * the bottom.
     */
    private val memberListMain = CarvedRectangle().apply {
        this.enabled = true
        this.carveSize = 2.0
        this.outLineSize = 1.0
        this.size = V3(154.0, 201.0)
        this.align = CENTER
        this.origin = CENTER

        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)

        +RectangleElement().apply {
            this.size = V3(152.0, 133.0)
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(1.0, 35.0)
            this.color = Color(255, 255, 255)
            this.colorMask = false
            this.mask = true

            val scrollHolder = ScrollHandler(listMembersFlex)
            scrollHolder.sizeYMain = this.size.y

            // Scrolling is processed only while the GUI is open and the pointer is over the list.
            listMembersFlex.afterRender {
                if (gui.opened && listMembersFlex.hovered) scrollHolder.update()
            }

            +listMembersFlex
        }

        +inputMembersList

        +DynamicButton("Добавить \ue3fa", ColorButton.BLUE).apply {
            this.dynamicSizeX = 83.0
            this.align = BOTTOM_LEFT
            this.origin = BOTTOM_LEFT
            this.offset = V3(7.0, -7.0)
            this.onHover {
                chatData?.also {
                    val adminUuid = it.creatorId
                    val operator = it.chatOperatorsList

                    val meUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                    if (hovered) {
                        if (meUuid == adminUuid || operator.contains(meUuid))
                            // A privileged user gets no tooltip. Others see which roles may add
                            // members, and an empty tooltip is sent when chatData is null.
                            gui.sendToolTip()
                        else
                            gui.sendToolTip("Добавлять участников может:\n - Создатель беседы\n - Модератор беседы")
                    } else
                        gui.sendToolTip()
                } ?: gui.sendToolTip()

            }
            this.onLeftClick {
                chatData?.run {
                    val adminUuid = this.creatorId
                    val operator = this.chatOperatorsList
                    val meUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                    // The click is ignored for anyone who is neither creator nor moderator, even
                    // if the button is not yet disabled.
                    if (meUuid == adminUuid || operator.contains(meUuid))
                        openAddList()
                }
            }
            this.afterRender {
                if (gui.opened) {
                    chatData?.let { data ->
                        val adminUuid = data.creatorId
                        val operator = data.chatOperatorsList

                        val meUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                        // Re-evaluated each render, so a role change in chatData shows up without
                        // reopening.
                        this.disable = !(meUuid == adminUuid || operator.contains(meUuid))
                    }
                }
            }
        }

        +DynamicButton("Назад", ColorButton.RED).apply {
            this.dynamicSizeX = 52.0
            this.align = BOTTOM_RIGHT
            this.origin = BOTTOM_RIGHT
            this.offset = V3(-7.0, -7.0)
            this.onLeftClick {
                openMain()
            }
        }
    }

    /**
     * Icon and title editor. On the left is a two-per-row icon grid, on the right a color grid, a
     * live preview in the middle, then the title field and Save and Back buttons.
     */
    private val groupChange = CarvedRectangle().apply {
        this.enabled = true
        this.carveSize = 2.0
        this.outLineSize = 1.0
        this.size = V3(154.0, 224.0)
        this.align = CENTER
        this.origin = CENTER

        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)

        +TextElement().also { text ->
            text.content = "Иконка беседы"
            text.align = TOP
            text.origin = TOP
            text.offset = V3(0.0, 7.0)
        }

        +TextElement().also { text ->
            text.content = "\ue0cf"
            text.align = TOP
            text.origin = TOP
            text.offset = V3(0.0, 108.0)
            // Dims the glyph while hovered.
            text.onHover {
                color.alpha = if (hovered) 0.62 else 1.0
            }
            text.onLeftClick {
                // Picks a random icon and a random color index within the list sizes. The grid
                // cells and the preview pick up the change on their next render.
                selectIcon = Random().nextInt(chatSelection.icons.size)
                selectColor = Random().nextInt(chatSelection.colors.size)
            }
        }

        +CarvedRectangle().apply {
            this.carveSize = 2.125
            this.size = V3(34.0, 34.0)
            this.align = TOP
            this.origin = TOP
            this.offset = V3(0.0, 65.0)

            val changeNowIcon = +TextElement().also { text ->
                text.align = CENTER
                text.origin = CENTER
                text.offset = V3(2.125, 1.0625)
                text.scale = V3(2.125, 2.125)
            }

            this.afterRender {
                val newIcon = chatSelection.getIconsIcon(selectIcon)
                val newColor = chatSelection.getColorIcon(selectColor)

                if (changeNowIcon.content != newIcon)
                    changeNowIcon.content = newIcon
                if (!sameColor(this.color, newColor))
                    this.color = newColor
            }
        }

        +Flex().apply {
            this.flexDirection = FlexDirection.RIGHT
            this.flexSpacing = 5.0
            this.size = V3(41.0, 0.0)
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(7.0, 24.0)
            this.overflowWrap = true

            chatSelection.icons.forEachIndexed { index, typeContent ->

                val targetIcon = index
                // Per-cell flag captured by the closures below. It remembers the last drawn state
                // so the animation starts only when the selection actually changes.
                var isSelected = selectIcon == targetIcon

                +CarvedRectangle().apply {
                    this.carveSize = 1.0
                    this.outLineSize = if (isSelected) 1.0 else 0.0
                    this.size = V3(18.0, 18.0)

                    this.color = if (isSelected) Color(42, 102, 189) else Color(75, 75, 75)

                    this.outLineColor = Color(255, 255, 255, if (isSelected) 1.0 else 0.28)

                    +TextElement().also { text ->
                        text.content = typeContent
                        text.align = CENTER
                        text.origin = CENTER
                        text.offset = V3(1.125, 0.5625)
                        text.scale = V3(1.125, 1.125)
                    }

                    this.onHover {
                        // Hover is ignored on the selected cell so its highlight is not faded
                        // away.
                        if (selectIcon == targetIcon) return@onHover

                        animate(0.13, Easings.CIRC_OUT) {
                            color = if (hovered) Color(42, 102, 189) else Color(75, 75, 75)
                            outLineSize = if (hovered) 1.0 else 0.0
                            outLineColor.alpha = 0.28
                        }
                    }

                    this.onLeftClick {
                        if (selectIcon == targetIcon) return@onLeftClick

                        // Only changes selectIcon. The old and new cells restyle themselves in
                        // their own render hooks.
                        selectIcon = targetIcon
                    }

                    this.afterRender {
                        if (gui.opened) {
                            // Each cell compares itself with selectIcon, so clicks, random picks
                            // and openChange all end up animating the same way.
                            val new = selectIcon == targetIcon
                            if (isSelected != new) {
                                isSelected = new
                                animate(0.13, Easings.CIRC_OUT) {
                                    color =
                                        if (isSelected) Color(42, 102, 189) else Color(75, 75, 75)
                                    outLineSize = if (isSelected) 1.0 else 0.0
                                    outLineColor.alpha = if (isSelected) 1.0 else 0.28
                                }
                            }
                        }
                    }
                }
            }
        }

        +Flex().apply {
            this.flexDirection = FlexDirection.RIGHT
            this.flexSpacing = 5.0
            this.size = V3(41.0, 0.0)
            this.align = TOP_RIGHT
            this.origin = TOP_RIGHT
            this.offset = V3(-7.0, 24.0)
            this.overflowWrap = true

            chatSelection.colors.forEachIndexed { index, typeColor ->

                val targetColor = index
                var isSelected = selectIcon == targetColor

                +CarvedRectangle().apply {
                    this.carveSize = 1.0
                    this.outLineSize = if (isSelected) 1.0 else 0.0
                    this.size = V3(18.0, 18.0)

                    this.color = typeColor

                    this.outLineColor = Color(255, 255, 255, if (isSelected) 1.0 else 0.28)

                    this.onHover {
                        if (selectColor == targetColor) return@onHover

                        animate(0.13, Easings.CIRC_OUT) {
                            outLineSize = if (hovered) 1.0 else 0.0
                            outLineColor.alpha = 0.28
                        }
                    }

                    this.onLeftClick {
                        if (selectColor == targetColor) return@onLeftClick

                        selectColor = targetColor
                    }

                    this.afterRender {
                        if (gui.opened) {
                            // Same sync as the icon cells, but only the outline size and alpha
                            // animate, because the fill is the color itself.
                            val new = selectColor == targetColor
                            if (isSelected != new) {
                                isSelected = new
                                animate(0.13, Easings.CIRC_OUT) {
                                    outLineSize = if (isSelected) 1.0 else 0.0
                                    outLineColor.alpha = if (isSelected) 1.0 else 0.28
                                }
                            }
                        }
                    }
                }
            }
        }

        +input.apply {
            // Enter in the title field saves the same way as the Save button.
            this.enterPress = {
                groupChangeClick(this@SettingChatMenu)
            }
        }

        +DynamicButton("Сохранить \uE0EB", ColorButton.BLUE).apply {
            this.dynamicSizeX = 83.0
            this.align = BOTTOM_LEFT
            this.origin = BOTTOM_LEFT
            this.offset = V3(7.0, -7.0)
            this.onLeftClick {
                groupChangeClick(this@SettingChatMenu)
            }
        }

        +DynamicButton("Назад", ColorButton.RED).apply {
            this.dynamicSizeX = 52.0
            this.align = BOTTOM_RIGHT
            this.origin = BOTTOM_RIGHT
            this.offset = V3(-7.0, -7.0)
            this.onLeftClick {
                openMain()
            }
        }
    }

    /**
     * Main info screen showing the chat icon, title, notification switch, member count and role
     * button, with Delete or Leave and Back at the bottom.
     */
    private val groupInfo = CarvedRectangle().apply {
        this.enabled = true
        this.carveSize = 2.0
        this.outLineSize = 1.0
        this.size = V3(154.0, 140.0)
        this.align = CENTER
        this.origin = CENTER

        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)

        +CarvedRectangle().apply {
            this.carveSize = 1.75
            this.size = V3(28.0, 28.0)
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(7.0, 7.0)

            val iconRender =
                +TextElement().also { icon ->
                    icon.align = CENTER
                    icon.origin = CENTER
                    icon.offset = V3(1.75, 0.875)
                    icon.scale = V3(1.75, 1.75)
                }

            // Dark overlay over the icon. The hover handler below shows it only to the creator.
            val hoverBackground = +CarvedRectangle().apply {
                this.enabled = false
                this.carveSize = 1.0
                this.size = V3(28.0, 28.0)
                this.align = CENTER
                this.origin = CENTER
                this.color = Color(0, 0, 0, 0.62)

                +TextElement().also { text ->
                    text.content = "\ue0cf"
                    text.align = CENTER
                    text.origin = CENTER
                    text.offset = V3(1.0, 0.5)
                }
            }

            this.onHover {
                chatData?.let { data ->
                    val youUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                    val creatorUuid = data.creatorId
                    hoverBackground.enabled = creatorUuid == youUuid && hovered
                }
            }

            this.onLeftClick {
                // openChange returns without switching unless the player is the creator, so other
                // users' clicks have no effect.
                openChange()
            }

            this.afterRender {
                if (gui.opened) chatData?.also {
                    // Stored icon is "iconIndex:colorIndex". For example, "3:5" shows icon 3 on
                    // color 5. A value without ":" leaves the square unchanged, and a non-numeric
                    // part makes toInt throw.
                    val iconRaw = it.icon
                    if (!iconRaw.contains(":")) return@also
                    val split = iconRaw.split(":")
                    val icon = split[0].toInt()
                    val color = split[1].toInt()

                    val newIcon = chatSelection.getIconsIcon(icon)
                    val newColor = chatSelection.getColorIcon(color)

                    if (iconRender.content != newIcon)
                        iconRender.content = newIcon
                    if (!sameColor(this.color, newColor))
                        this.color = newColor
                }
            }
        }

        +TextElement().apply {
            this.content = "Название беседы"
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(42.0, 11.0)
            this.color = Color(168, 168, 168)
        }

        +TextElement().apply {
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(42.0, 23.0)
            this.color = Color(255, 255, 255)

            // Copies the chat title into the label only when it differs.
            this.afterRender {
                if (gui.opened) chatData?.also {
                    val value = it.title
                    if (this.content != value) {
                        this.localDisable = true
                        this.content = value
                    }
                }
            }
        }

        // Edit icon next to the title. The screen's render hook enables it only for the creator.
        val change = +TextElement().apply {
            this.content = "\ue0cb"

            this.align = TOP_RIGHT
            this.origin = TOP_RIGHT
            this.offset = V3(-6.0, 23.5)
            this.color = Color(255, 255, 255)
            this.onHover { color.alpha = if (hovered) 0.62 else 1.0 }
            this.onLeftClick {
                openChange()
            }
        }

        +RectangleElement().apply {
            // notifyOn mirrors the stored per-chat notify setting. Clicks only write the flipped
            // value, and the afterRender below copies the stored value back into notifyOn, the
            // label and the switch on the next frame.
            var notifyOn = false
            this.size = V3(140.0, 13.0)
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(7.0, 46.0)

            // Built with notifyOn still false. The render hook corrects the label on the first
            // frame if the stored setting is on.
            val textCheckbox = +TextElement().also { text ->
                text.content = (if (notifyOn) "\uE0ED" else "\uE0F8") + " Уведомление"
                text.origin = LEFT; text.align = LEFT
                text.color = Color(168, 168, 168)
            }

            val checkbox = +SwitchElement().apply {
                changeType(if (notifyOn) SwitchType.ON else SwitchType.OFF)
                this.click = {
                    chatData?.also {
                        changeType(if (!notifyOn) SwitchType.ON else SwitchType.OFF)
                        // The switch flips its own look at once. notifyOn itself is updated only by
                        // the afterRender sync.
                        setChatIndividualNotify(it.id, !notifyOn)
                    }
                }
                this.align = RIGHT
                this.origin = RIGHT
            }

            this.onHover {
                animate(0.13, Easings.CIRC_OUT) {
                    textCheckbox.color = if (hovered) Color(255, 255, 255) else Color(168, 168, 168)
                }
            }

            this.afterRender {
                if (gui.opened) chatData?.also {
                    // Reads the stored per-chat setting on every render while the GUI is open.
                    val newNotifyOn = hasChatIndividualNotify(it.id)
                    if (gui.opened && notifyOn != newNotifyOn) {
                        notifyOn = newNotifyOn
                        textCheckbox.content = (if (notifyOn) "\uE0ED" else "\uE0F8") + " Уведомления"
                        checkbox.changeType(if (notifyOn) SwitchType.ON else SwitchType.OFF)
                    }
                }
            }

            this.onLeftClick {
                chatData?.run {
                    // Clicking anywhere on the row toggles the setting, the same as the switch.
                    setChatIndividualNotify(this.id, !notifyOn)
                }
            }
        }

        +CarvedRectangle().apply {
            this.carveSize = 2.0
            this.outLineSize = 1.0
            this.size = V3(140.0, 33.0)
            this.align = TOP_LEFT
            this.origin = TOP_LEFT
            this.offset = V3(7.0, 70.0)

            this.color = Color(54, 54, 54)
            this.outLineColor = Color(75, 75, 75)

            +TextElement().also { text ->
                text.align = LEFT
                text.origin = LEFT
                text.offset = V3(7.0, 0.0)
                text.afterRender {
                    if (gui.opened) chatData?.also {
                        // For example, 7 members gives "7 из 100" followed by the word for
                        // participants on a second line.
                        val newContent = "${it.members.size} из 100\nучастников"
                        if (text.content != newContent)
                            text.content = newContent
                    }
                }
            }

            +DynamicButton("", ColorButton.BLUE).apply {
                this.onlyEmoji = true
                this.dynamicSizeX = 19.0
                this.align = RIGHT
                this.origin = RIGHT
                this.offset = V3(x = -7.0, y = 0.0)
                this.afterRender {
                    if (gui.opened) {
                        chatData?.let { data ->
                            val youUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                            val operator = data.chatOperatorsList
                            val adminUuid = data.creatorId
                            val newContent =
                                if (adminUuid == youUuid) "\uE3EB" else if (operator.contains(youUuid)) "\uE404" else "\uE418"
                            if (this.text != newContent)
                                this.text = newContent
                        }
                    }
                }
                this.onLeftClick {
                    // Opens the member list for every role. Kick and add rights are checked inside
                    // that screen.
                    openList()
                }
            }
        }

        // Deleting goes through a confirmation menu and then the captcha screen. The chat is
        // deleted only when the captcha's action runs.
        val removeButton = +DynamicButton("Удалить \ue3f8", ColorButton.BLUE).apply {
            this.enabled = false
            this.dynamicSizeX = 83.0
            this.align = BOTTOM_LEFT
            this.origin = BOTTOM_LEFT
            this.offset = V3(7.0, -7.0)
            this.onLeftClick {
                gui.sendContextMenu(
                    ContextDataMenu(
                        "Да, хочу удалить",
                        "\uE0EB"
                    ) {
                        openCaptcha()
                    },
                    ContextDataMenu(
                        "Нет, я передумал",
                        "\uE0EC"
                    ) {}
                )
            }
        }

        // Shares the bottom-left slot with removeButton. The screen's render hook enables exactly
        // one of the two.
        val leaveButton = +DynamicButton("Покинуть \ue415", ColorButton.BLUE).apply {
            this.enabled = false
            this.dynamicSizeX = 83.0
            this.align = BOTTOM_LEFT
            this.origin = BOTTOM_LEFT
            this.offset = V3(7.0, -7.0)
            this.onLeftClick {
                gui.sendContextMenu(
                    ContextDataMenu(
                        "Да, хочу покинуть",
                        "\uE0EB"
                    ) {
                        // Hides the whole menu, posts a leave notice to the chat, and 0.2 s later
                        // sends the kick command for the player's own UUID, so the notice goes out
                        // first. Both commands use gui.selectChatId rather than chatData.
                        this@SettingChatMenu.enabled = false
                        val player = UIEngine.clientApi.minecraft().player
                        val meName = player.name
                        val meUuid = player.uniqueID
                        val chatId = gui.selectChatId
                        val chat = UIEngine.clientApi.chat()
                        chat.sendChatMessage("/!mss-send NOTIFY_SEND;$chatId %${chatId}%TEXT:$meName покинул(а) беседу")
                        UIEngine.schedule(0.2) {
                            chat.sendChatMessage("/@mss-kick-group-member NOTIFY_KICK $chatId $meUuid")
                        }
                    },
                    ContextDataMenu(
                        "Нет, я передумал",
                        "\uE0EC"
                    ) {}
                )
            }
        }

        +DynamicButton("Назад", ColorButton.RED).apply {
            this.dynamicSizeX = 52.0
            this.align = BOTTOM_RIGHT
            this.origin = BOTTOM_RIGHT
            this.offset = V3(-7.0, -7.0)
            this.onLeftClick {
                // Back on the info screen closes the whole overlay rather than switching screens.
                this@SettingChatMenu.enabled = false
            }
        }

        // Role-based visibility. The creator gets the edit icon and Delete, and everyone else gets
        // Leave.
        this.afterRender {
            if (gui.opened) chatData?.also {
                val youUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
                val creatorUuid = it.creatorId
                change.enabled = creatorUuid == youUuid
                removeButton.enabled = creatorUuid == youUuid
                leaveButton.enabled = creatorUuid != youUuid
            }
        }
    }

    /**
     * Picker for adding friends as members. Of the two callbacks passed here, one calls
     * addNewMember and the other calls openList.
     */
    private val friendList = FriendList(gui, "Добавить \uE416", "Назад", mutableListOf(), {
        addNewMember()
    }, {
        openList()
    }, true)

    /**
     * Delete confirmation. The first callback hides the overlay and sends the delete command with
     * gui.selectChatId and the player's UUID. The second returns to the info screen.
     */
    private val captcha = CaptchaElement(gui, "Удалить \uE3F8", "Назад", {
        this.enabled = false
        val selectChatId = gui.selectChatId
        val meUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
        UIEngine.clientApi.chat().sendChatMessage("/!mss-delete-group NOTIFY_DELETE $selectChatId $meUuid")
    }, {
        openMain()
    })

    /**
     * The overlay starts hidden, sits at depth 75 and holds every screen. The open* methods decide
     * which screen is visible.
     */
    init {
        this.enabled = false
        carveSize = 3.0

        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(0.0, 0.0, 75.0)
        color = Color(0, 0, 0, 0.62)

        +groupInfo
        +groupChange
        +memberListMain
        +friendList
        +captcha
    }

    /**
     * Sends the picked UUIDs in batches of 5, each 0.1 s after the previous one. For example, 12
     * UUIDs go as batches of 5, 5 and 2 at 0.0, 0.1 and 0.2 s. With nothing picked it just returns
     * to the member list.
     */
    private fun addNewMember() {
        val uuidSelect = friendList.listUuid()
        if (uuidSelect.isEmpty()) {
            openList()
            return
        }

        chatData?.also {
            val id = it.id

            Lists.partition(uuidSelect, 5).forEachIndexed { position, uuidPartitions ->
                UIEngine.schedule(position / 10.0) {
                    UIEngine.clientApi.chat().sendChatMessage("/@mss-add-group-members NOTIFY_ADD_GROUP $id ${uuidPartitions.joinToString(",")}")
                }
            }

            openMain()
        }
    }

    /**
     * Creator-only. It switches to the change screen and loads the current title and stored
     * "icon:color" into the editor. With a stored icon lacking ":", the previous selections stay
     * and typing is left as it was.
     */
    private fun openChange() {
        chatData?.also {
            val meUuid = UIEngine.clientApi.minecraft().player.uniqueID.toString()
            val adminUuid = it.creatorId
            if (adminUuid != meUuid) return

            groupInfo.enabled = false
            groupChange.enabled = true
            memberListMain.enabled = false
            friendList.close()

            input.content = it.title
            val iconRaw = it.icon
            if (iconRaw.contains(":")) {
                val split = iconRaw.split(":")
                val icon = split[0].toInt()
                val color = split[1].toInt()
                selectIcon = icon
                selectColor = color
                input.typing = false
            }
        }

    }

    /**
     * Shows only the captcha and clears the member search.
     */
    private fun openCaptcha() {
        groupInfo.enabled = false
        groupChange.enabled = false
        memberListMain.enabled = false
        friendList.close()
        captcha.open()
        inputMembersList.resetContent()
    }

    /**
     * Info screen. It also clears the member search so the list starts unfiltered next time.
     */
    private fun openMain() {
        groupInfo.enabled = true
        groupChange.enabled = false
        memberListMain.enabled = false
        friendList.close()
        captcha.close()
        inputMembersList.resetContent()
    }

    private fun openList() {
        // Resetting the marker makes the list rebuild on its next render, even if the search text
        // is unchanged.
        oldContentMembersSearch = "LOAD"
        groupInfo.enabled = false
        groupChange.enabled = false
        memberListMain.enabled = true
        friendList.close()
        captcha.close()
    }

    /**
     * Opens the friend picker and hands it the current member UUIDs as nonFilterUuids.
     */
    private fun openAddList() {
        groupInfo.enabled = false
        groupChange.enabled = false
        memberListMain.enabled = false
        this.chatData?.also { data ->
            friendList.nonFilterUuids = data.members.map { it.uuid }.toMutableList()
        }
        friendList.open()
        captcha.close()
    }

    /**
     * Stores the chat before openMain so the info screen's hooks see it. It sizes the overlay to
     * the root element, or to zero when there is none, resets the icon and color picks and clears
     * stale member rows.
     */
    fun open(data: ChatData) {

        chatData = data
        openMain()
        gui.sendToolTip()

        this.size = gui.rootElement?.size ?: V3(0.0, 0.0)
        selectIcon = 0
        selectColor = 0
        this.enabled = true
        listMembersFlex.children.clear()
    }

    /**
     * An empty title only plays the fail animation and stays on the change screen. Otherwise only
     * the changed parts are sent, and the menu returns to the info screen even when nothing was
     * sent.
     */
    private fun groupChangeClick(menu: SettingChatMenu) {
        if (menu.input.content.isEmpty()) {
            menu.input.failAnimation()
            return
        }
        menu.chatData?.also {
            val id = it.id
            val title = it.title
            val iconRaw = it.icon

            // If the stored icon has no ":", neither command is sent, not even a rename.
            if (!iconRaw.contains(":")) return@also

            val split = iconRaw.split(":")
            val icon = split[0].toInt()
            val color = split[1].toInt()

            val chat = UIEngine.clientApi.chat()

            if (title != menu.input.content) {
                // Spaces are swapped for %n%, so the title carries no spaces inside the
                // space-separated command.
                val newTitle = menu.input.content.replace(" ", "%n%")
                chat.sendChatMessage("/!mss-rename-group NOTIFY_RENAME $id $newTitle")
            }
            // For example, stored "2:4" with picks 2 and 1 sends "2:1". Matching picks send
            // nothing.
            if ("$icon:$color" != "${menu.selectIcon}:${menu.selectColor}") {
                chat.sendChatMessage("/!mss-change-group-icon NOTIFY_CHANGE_ICON $id ${menu.selectIcon}:${menu.selectColor}")
            }
        }
        menu.openMain()
    }
}
