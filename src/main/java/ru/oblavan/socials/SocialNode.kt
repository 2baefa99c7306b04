/*
 * Shows one entry of the social list as a clickable card: the player's head, name with up to two
 * rank badges, and a coloured status line. Property setters feed the card, and most of them call
 * updateInfo, which redraws the status text and rebuilds the name row from the current fields.
 * Left or right click opens a context menu through the chat overlay's social section, or closes it
 * when this card's menu is already open.
 */
package ru.oblavan.socials

import java.time.Duration
import java.util.UUID
import org.lwjgl.input.Keyboard
import ru.oblavan.cacheNode
import ru.oblavan.chatOverlay
import ru.oblavan.setChatText
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.GREEN_LIGHT
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.WHITE_62
import ru.oblavan.util.RankComponent
import ru.oblavan.util.RenderHead
import ru.oblavan.valentine.sendValentineGui

class SocialNode(val id: UUID) : CarvedRectangle() {

    /**
     * Changing relation does not trigger updateInfo, so a relation change only shows up after
     * another setter or a direct updateInfo call.
     */
    var relation = "NONE"
    var name = "NaN"
        set(value) {
            if (value.isEmpty()) return
            field = value
            nameText.content = field
        }
    var status = "OFFLINE"
        set(value) {
            if (value.isEmpty()) return
            field = value
            updateInfo()
        }
    var lastSeenTime = 0L
        set(value) {
            field = value
            updateInfo()
        }
    /**
     * Returns -1 when no last-seen time is known, otherwise the elapsed milliseconds; for example,
     * a player last seen 30 seconds ago gives 30000.
     */
    val millisSinceOnline: Long get()= if (lastSeenTime <= 0L) -1L else System.currentTimeMillis() - lastSeenTime
    var partyUid: UUID? = null

    var firstPrefix = ""
        set(value) {
            if (value.isEmpty()) return
            field = value
            updateInfo()
        }
    var secondPrefix = ""
        set(value) {
            if (value.isEmpty()) return
            field = value
            updateInfo()
        }
    var realm: String? = null
        set(value) {
            if (value == null || value.isEmpty()) return
            // strip formatting codes from the realm name
            field = value.replace("§.".toRegex(), "").replace("¨......".toRegex(), "")
            updateInfo()
        }

    /**
     * Built once with the name held at construction time; the name setter updates only nameText,
     * not this head.
     */
    val head = +RenderHead(id, name).apply {
        size = V3(16.0, 16.0)
        align = LEFT
        origin = LEFT
        offset = V3(7.0, 0.0)
    }
    private var nameText: TextElement = TextElement().apply {
        content = "NaN"
        align = LEFT
        origin = LEFT
    }
    private val statusText: TextElement = TextElement().apply {
        lineHeight = 8.0
        emptyLineHeight = 8.0
        content = ""
        align = BOTTOM_LEFT
        origin = BOTTOM_LEFT
        offset = V3(30.0, -5.0)
        color = Color(255, 255, 255)
    }
    private val donateGroupBox = RankComponent()
    private val staffGroupBox = RankComponent()
    /**
     * Holds the name followed by the badges; it is emptied and refilled on every updateInfo.
     */
    private val nameContainer = Flex().apply {
        flexDirection = FlexDirection.RIGHT
        flexSpacing = 4.0
        align = TOP_LEFT
        origin = TOP_LEFT
        offset = V3(30.0, 3.0)
    }

    init {
        // Each card starts disabled.
        enabled = false
        carveSize = 2.0
        size = V3(186.0, 29.0)
        color = Color(42, 102, 189)
        color.alpha = 0.0
        outLineColor = Color(42, 102, 189)
        outLineColor.alpha = 0.28
        +nameContainer
        +statusText
        // Fades the fill and outline in on hover and back out on leave over 0.13 seconds, so the
        // card is transparent while idle.
        onHover {
            animate(0.13, Easings.CIRC_OUT) {
                outLineSize = if (hovered) 1.0 else 0.0
                color.alpha = if (hovered) 0.28 else 0.0
            }
        }
        // A unique object for this card; click compares it by identity with the section's current
        // pod menu to tell whether the open menu belongs to this card.
        val menuToken = CarvedRectangle()
        // Both mouse buttons behave the same; holding left shift switches the copy entry from the
        // nick to the UUID.
        onLeftClick { click(menuToken, this, Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) }
        onRightClick { click(menuToken, this, Keyboard.isKeyDown(Keyboard.KEY_LSHIFT)) }
    }

    /**
     * The colour is orange for AFK, green for ONLINE, and gray for every other status, including
     * OFFLINE.
     */
    fun updateInfo() {
        statusText.color = when {
            status == "AFK" -> ORANGE_LIGHT
            status == "ONLINE" -> GREEN_LIGHT
            else -> GRAY_LIGHT
        }
        statusText.content = when {
            // Offline cases: an unknown last-seen time shows a hidden-info line for subscribers
            // and a plain offline line for everyone else; below 60000 ms, for example 30000, it
            // shows the less-than-a-minute line; otherwise it shows the formatted duration.
            status == "OFFLINE" -> when {
                millisSinceOnline < 0 && relation == "SUBSCRIBER" -> "\uE3FB Информация скрыта"
                millisSinceOnline < 0 -> "\uE402 Оффлайн"
                millisSinceOnline < 60000 -> "\uE402 Оффлайн меньше минуты"
                else -> "\uE402 Оффлайн ${timeFormatter.format(Duration.ofMillis(millisSinceOnline))}"
            }
            status == "AFK" -> "\uE401 Лимбо"
            // Any status other than OFFLINE or AFK shows the realm name when one is set.
            realm != null -> "\uE403 $realm"
            else -> "\uE403 Онлайн"
        }

        // Clearing first keeps repeated updates from adding the same elements again; the order is
        // always name, then the firstPrefix badge, then the secondPrefix badge.
        nameContainer.children.clear()
        nameContainer + nameText
        if (firstPrefix.isNotEmpty()) {
            nameContainer + staffGroupBox
            staffGroupBox.text = firstPrefix
            staffGroupBox.dark = status == "OFFLINE"
        }

        if (secondPrefix.isNotEmpty()) {
            nameContainer + donateGroupBox
            donateGroupBox.text = secondPrefix
            donateGroupBox.dark = status == "OFFLINE"
        }

        nameText.color = if (status == "OFFLINE") WHITE_62 else WHITE

    }
    private fun click(menuToken: CarvedRectangle, node: SocialNode, shift: Boolean) {
        // A second click on the same card while its menu is open clears the token and calls
        // sendContextMenu with no entries.
        if (chatOverlay.socialSection.currentPodMenu === menuToken && chatOverlay.socialSection.currentMenu != null) {
            chatOverlay.socialSection.currentPodMenu = null
            chatOverlay.socialSection.sendContextMenu()
            return
        }
        chatOverlay.socialSection.currentPodMenu = menuToken
        val valentineSend = ContextDataMenu("Подарить валентинку", "\uE19A") {
            sendValentineGui.openGui(node.name)
        }

        val privateMsg = ContextDataMenu("Написать в ЛС", "\uE413") {
            setChatText("/msg ${node.name} ")
        }
        val partyInvite = ContextDataMenu("Пригласить в пати", "\uE0F7") {
            UIEngine.clientApi.chat().sendChatMessage("/party invite ${node.name}")
        }
        val copyNick = ContextDataMenu("Копировать ${if (shift) "UUID" else "ник"}", "\uE0F9") {
            UIEngine.clientApi.clipboard().content = if (shift) node.id.toString() else node.name
        }
        // The label depends on whether the relation is FRIEND; the action needs confirmation in a
        // submenu, and the decline entry does nothing.
        val removeFriend = ContextDataMenu(
            if (node.relation == "FRIEND")
                "Удалить из друзей"
            else "Отменить подписку",
            "\uE0EC",
            mutableListOf(
                ContextDataMenu("Нет, я передумал", "\uE0EC") {},
                ContextDataMenu(
                    "Да, хочу ${if (node.relation == "FRIEND") "удалить" else "отменить"}",
                    "\uE0EB"
                ) {
                    // After sending the remove command, the node is dropped from cacheNode by UUID
                    // and the list is rebuilt, so the card disappears without waiting for new
                    // data.
                    UIEngine.clientApi.chat().sendChatMessage("/friend remove ${node.name}")
                    cacheNode.remove(node.id)
                    chatOverlay.socialSection.updateList()
                }
            )
        ) {}

        val openFeed = ContextDataMenu("Orbit Feed", "\uE10B") {
            UIEngine.clientApi.minecraft().openUrl("https://statistics.example/profile/${node.name}")
        }

        // Offline players get the same menu without the party invite.
        if (node.status == "OFFLINE")
            chatOverlay.socialSection.sendContextMenu(
                valentineSend, privateMsg, copyNick, openFeed, removeFriend
            )
        else
            chatOverlay.socialSection.sendContextMenu(
                valentineSend, privateMsg, partyInvite, copyNick, openFeed, removeFriend
            )
    }

}
