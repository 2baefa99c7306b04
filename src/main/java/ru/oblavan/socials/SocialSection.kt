/*
 * Builds the social panel of the chat overlay: a two-tab switch, a scrollable list of friend or
 * subscriber rows taken from cacheNode, an add-friend box, a strip with the local player's head,
 * name, rank badges and realm, and a popup context menu. All elements are created once in init.
 * Their afterRender hooks then refresh sizes, colours and counts each frame, but only while the
 * chat screen shows this section. updateInfo fills the self strip and sets the global isStaff,
 * isDonate and isBetaTest flags, and updateList rebuilds the rows for selectCategoryType.
 * sendContextMenu rebuilds the popup from ContextDataMenu entries through dataContext, and
 * clickContextMenu records which entry's submenu is open; calling sendContextMenu with no
 * arguments hides the popup.
 */
package ru.oblavan.socials

import com.mojang.authlib.properties.PropertyMap
import dev.xdark.clientapi.entity.EntityPlayerSP
import dev.xdark.clientapi.event.input.KeyPress
import dev.xdark.clientapi.opengl.GlStateManager
import implario.humanize.Humanize
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.Display
import ru.oblavan.GuiSection
import ru.oblavan.cacheNode
import ru.oblavan.chatOverlay
import ru.oblavan.friendTexture
import ru.oblavan.isBetaTest
import ru.oblavan.isChatScreen
import ru.oblavan.isDonate
import ru.oblavan.isStaff
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.registerHandler
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BLUE
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.BLUE_62
import ru.oblavan.uiengine.utility.BLUE_LIGHT
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY_DARK
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.GRAY_MIDDLE
import ru.oblavan.uiengine.utility.GREEN_LIGHT
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.WHITE_62
import ru.oblavan.uiengine.utility.sameColor
import ru.oblavan.util.RankComponent
import ru.oblavan.util.RenderHead

class SocialSection : GuiSection() {
    private val selfInfo: RectangleElement
    private val nameContainer: Flex
    private val realm: TextElement
    private val head: RenderHead
    private val staffGroupBox = RankComponent()
    private val donateGroupBox = RankComponent()
    val friendList: Flex
    val scrollFriendList: ScrollHandler
    /**
     * Holds one of the values of the category map, "FRIEND" or "SUBSCRIBER"; updateList matches it
     * against each node's relation, and the tab hooks use it to choose the highlighted tab.
     */
    var selectCategoryType = "FRIEND"

    private val contextMenuFlex: Flex
    private val contextMenuContainer: CarvedRectangle
    /**
     * Maps a menu entry to the row whose submenu is open, or to null; each submenu hides itself on
     * the next render unless its entry maps to its own row, and the map is cleared whenever the
     * menu is rebuilt.
     */
    private var clickContextMenu: MutableMap<ContextDataMenu, CarvedRectangle?>
    /**
     * Set true when a menu row is hovered, and overwritten with the hover state of a submenu when
     * the pointer enters or leaves that submenu.
     */
    var hoverContextMenu = false

    init {
        val player = UIEngine.clientApi.minecraft().player

        onHover {
            Mouse.getDWheel() // Сбрасываем накопленную прокрутку колеса
        }

        // The list@ label lets the list's afterRender reach this rectangle; its height starts at 0
        // and is set there on the first rendered frame.
        body.plus(RectangleElement().apply list@{
            size = V3(186.0, 0.0)
            color = WHITE; colorMask = false; mask = true

            val flex = Flex().apply {
                flexDirection = FlexDirection.DOWN
            }

            // The scroll handler is bound to the flex before the flex is added, so the row hook
            // below can already use scrollFriendList.
            scrollFriendList = ScrollHandler(flex)

            friendList = +flex.apply {
                afterRender {
                    if (!isChatScreen() || chatOverlay.currentSection != this@SocialSection) return@afterRender
                    // Example: an overlay 300 high with this rectangle offset 120 down gives 300 -
                    // 120 - 14 = 166 for the list.
                    val newSize = chatOverlay.size.y - this@list.offset.y - 14 // size for header friend list

                    // Scroll bounds and visible rows are recomputed only when the height actually
                    // changes, not on every frame.
                    if (this@list.size.y != newSize) {
                        this@list.size.y = newSize
                        scrollFriendList.sizeYMain = newSize
                        scrollFriendList.updateEnabled()
                    }

                    // Wheel input is applied only while the pointer is over the section; if the
                    // position moved, calling sendContextMenu with no arguments closes any open
                    // menu.
                    if (this@SocialSection.hovered) {
                        val old = scrollFriendList.scrollPosition
                        scrollFriendList.update()
                        if (old != scrollFriendList.scrollPosition) sendContextMenu()
                    }
                }
            }
        })

        // mutableMapOf keeps insertion order, so the tabs are laid out left to right in this
        // order.
        val category = mutableMapOf(
            "Друзья" to "FRIEND",
            "Подписки" to "SUBSCRIBER",
        )

        body.plus(CarvedRectangle().apply {
            val font = UIEngine.clientApi.fontRenderer()
            carveSize = 2.0; outLineSize = 1.0
            size = V3(186.0, 19.0)
            align = CENTER; origin = CENTER
            color = BLUE_28; outLineColor = BLUE_28

            val selectCategory = +CarvedRectangle().apply {
                carveSize = 2.0; outLineSize = 1.0
                size = V3(0.0, 19.0)
                align = LEFT; origin = LEFT
                color = BLUE; outLineColor = BLUE_LIGHT
            }

            +Flex().apply {
                flexDirection = FlexDirection.RIGHT
                align = LEFT; origin = LEFT

                var totalSizeCategory = 0.0
                category.keys.forEach { totalSizeCategory += font.getStringWidth(it) }

                // Each tab gets its own text width plus an equal share of the space left over.
                // Example: title widths 40 and 50 leave (186 - 90) / 2 = 48, so the tabs are 88
                // and 98 wide, at offsets 0 and 88.
                val plusSize = (186.0 - totalSizeCategory) / category.size
                var setOffset = 0.0

                for ((title, type) in category) {
                    val sizeCategoryX = font.getStringWidth(title) + plusSize
                    // The start is captured before setOffset advances, so each tab's click lambda
                    // keeps its own position.
                    val offset = setOffset
                    setOffset += sizeCategoryX

                    // The default tab's highlight is placed directly, without animation, when the
                    // section is built.
                    if (selectCategoryType == type) {
                        selectCategory.size.x = sizeCategoryX
                        selectCategory.offset.x = offset
                    }

                    +RectangleElement().apply {
                        size = V3(sizeCategoryX, 19.0)
                        val textElement = +TextElement().apply {
                            content = title; align = CENTER; origin = CENTER
                        }

                        afterRender {
                            if (!isChatScreen() || chatOverlay.currentSection != this@SocialSection) return@afterRender
                            // A selected or hovered tab shows white text and all others show gray;
                            // the colour is assigned only when it differs, to avoid a write on
                            // every frame.
                            val newColor = when {
                                selectCategoryType == type -> WHITE
                                selectCategoryType != type && hovered -> WHITE

                                else -> GRAY_LIGHT
                            }
                            if (!textElement.color.sameColor(newColor)) textElement.color = newColor
                        }

                        // Clicking the active tab does nothing. Otherwise the highlight slides to
                        // this tab over 0.13 s, the scroll returns to the start, any open menu
                        // closes and the rows are rebuilt for the new type.
                        onLeftClick {
                            if (selectCategoryType == type) return@onLeftClick
                            selectCategoryType = type

                            animate(0.13, Easings.CIRC_OUT) {
                                selectCategory.size.x = sizeCategoryX
                                selectCategory.offset.x = offset
                            }

                            scrollFriendList.startPosition(false)
                            sendContextMenu()
                            updateList()
                        }
                    }
                }
            }
        })

        body.plus(CarvedRectangle().apply {
            carveSize = 2.0; outLineSize = 1.0
            size = V3(186.0, 57.0)
            color = BLUE_28; outLineColor = BLUE_28

            +RectangleElement().apply {
                size = V3(16.0, 16.0)
                align = TOP_LEFT; origin = TOP_LEFT
                offset.y = 7.0; offset.x = 7.0
                color = WHITE; textureLocation = friendTexture
            }

            +TextElement().apply {
                align = TOP_LEFT; origin = TOP_LEFT
                offset.y = 12.0; offset.x = 28.0

                afterRender {
                    if (!isChatScreen() || chatOverlay.currentSection != this@SocialSection) return@afterRender
                    // Friends are counted over the whole cache, whatever the selected tab;
                    // Humanize.plurals picks one of the three word forms for that count.
                    val friendsAmount = cacheNode.values.count { it.relation == "FRIEND" }
                    val newContent = "$friendsAmount " + Humanize.plurals("друг", "друга", "друзей", friendsAmount)
                    if (content != newContent) content = newContent
                }
            }

            val nickInput = +InputElement(null).apply {
                carveSize = 2.0; outLineSize = 1.0
                size = V3(148.0, 19.0)
                align = BOTTOM_LEFT; origin = BOTTOM_LEFT
                offset.y = -7.0; offset.x = 7.0
                color = BLUE_28; outLineColor = BLUE_62
                hintText.color = WHITE_62

                // Only Cyrillic and Latin letters, digits, '-' and '_' are accepted, up to 16
                // characters.
                allowSymbols = "абвгдеёжзийклмнопрстуфхцчшщъыьэюяАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯabcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_"
                maxSymbol = 16; hint = "Ник игрока"; tabComplete = "S_FRIEND_NICK"

                +TextElement().apply {
                    content = "\uE0F7"
                    align = RIGHT; origin = RIGHT
                    offset.x = -6.0; offset.y = 0.5
                    color = WHITE_62
                }

                // Enter sends "/friend add" with the typed nick and clears the field; an empty
                // field sends nothing, the same rule the button below follows.
                enterPress = {
                    if (content.isNotEmpty()) {
                        UIEngine.clientApi.chat().sendChatMessage("/friend add $content")
                        resetContent()
                    }
                }
            }

            UIEngine.registerHandler<KeyPress>(0) {
                val key = this.key and 0xFFFF
                // While the nick field is focused on the chat screen, key events are cancelled so
                // typing does not reach the game. Priority 0 runs this before the field's own
                // handler, which ends typing on Enter.
                isCancelled = isChatScreen() && nickInput.typing
                // Esc завершает ввод и закрывает экран
                if (key == 1 && nickInput.typing) {
                    // Esc ends typing, closes any open menu, and then passes null to displayScreen
                    // to leave the screen.
                    nickInput.typing = false
                    sendContextMenu()
                    UIEngine.clientApi.minecraft().displayScreen(null)
                }
            }

            +DynamicButton("\uE3F9", ColorButton.BLUE).apply {
                dynamicSizeX = 19.0; onlyEmoji = true
                align = BOTTOM_RIGHT; origin = BOTTOM_RIGHT
                offset.y = -7.0; offset.x = -7.0

                onLeftClick {
                    if (nickInput.content.isNotEmpty()) {
                        UIEngine.clientApi.chat().sendChatMessage("/friend add ${nickInput.content}")
                        nickInput.resetContent()
                    }
                }
            }
        })

        // Strip for the local player; updateInfo fills the head, the name row and the realm text.
        selfInfo = body.plus(RectangleElement().apply {
            size = V3(186.0, 23.0)

            // Built from the player at construction time; updateInfo later rewrites uuid and
            // nickname and reloads only on its first call.
            head = +RenderHead(player.uniqueID, player.name).apply {
                size = V3(23.0, 23.0)
                align = LEFT; origin = LEFT
            }

            nameContainer = +Flex().apply {
                flexDirection = FlexDirection.RIGHT
                flexSpacing = 4.0
                align = TOP_LEFT; origin = TOP_LEFT
                offset.x = 30.0; offset.y = 0.5
            }

            realm = +TextElement().apply {
                align = BOTTOM_LEFT; origin = BOTTOM_LEFT
                offset.x = 30.0
            }
        })

        // autoUpdate is off, so sendContextMenu calls update() itself before reading the size.
        contextMenuFlex = Flex().apply { autoUpdate =  false; flexSpacing = 0.0; flexDirection = FlexDirection.DOWN; origin = CENTER; align = CENTER }

        // The popup starts hidden and holds contextMenuFlex. Depth testing is disabled while it
        // draws and turned back on afterwards, and the z offset of 50 set in sendContextMenu lifts
        // it further.
        contextMenuContainer = +CarvedRectangle().apply {
            enabled = false
            carveSize = 2.0; outLineSize = 1.0
            align = TOP_LEFT; origin = TOP_LEFT
            color = GRAY_DARK; outLineColor = GRAY_MIDDLE

            +contextMenuFlex

            beforeRender { GlStateManager.disableDepth() }
            afterRender { GlStateManager.enableDepth() }
        }

        clickContextMenu = mutableMapOf()
    }

    /**
     * The head is always updated. Everything else changes only if cacheNode has an entry for the
     * player's own uuid; with no entry, the name row, realm and flags keep their previous values.
     */
    fun updateInfo(player: EntityPlayerSP, first: Boolean = false) {
        val youUuid = player.uniqueID
        val youName = player.name

        head.uuid = youUuid
        head.nickname = youName
        if (first) head.reload()

        cacheNode[youUuid]?.let {
            val firstPrefix = it.firstPrefix
            val secondPrefix = it.secondPrefix

            realm.content = it.realm ?: ""
            realm.color = when (it.status) {
                "ONLINE" -> GREEN_LIGHT
                "AFK" -> ORANGE_LIGHT

                else -> GRAY_LIGHT
            }

            // The name row is cleared before the name and badges are added, so repeated calls
            // never stack duplicate badges.
            nameContainer.children.clear()
            nameContainer.plus(TextElement().apply {
                content = youName
                align = LEFT; origin = LEFT
            })

            val playerProperties: PropertyMap = player.playerInfo.gameProfile.properties
            // The donate group is the first value of the "group.donate" profile property, or "NO"
            // when the property is absent.
            val donateGroup = if (playerProperties.containsKey("group.donate")) playerProperties["group.donate"].stream()
                .findFirst().get().value else "NO"

            // Если чел - админ то логично что он бетатестер
            // Если чел - донатер то проверяем чтобы его ранг был не стандартный

            isStaff = firstPrefix.isNotEmpty()
            isDonate = secondPrefix.isNotEmpty()
            // Example: staff is always a beta tester; a donator in group "GOLD" is not; a donator
            // whose group is none of the seven listed is; and without a second prefix, only staff
            // qualifies.
            isBetaTest = isStaff || (isDonate && (donateGroup != "NO" && donateGroup != "IRON" && donateGroup != "VIP" && donateGroup != "VIP_PLUS" && donateGroup != "GOLD" && donateGroup != "PREMIUM" && donateGroup != "PREMIUM_PLUS"))

            // The same two RankComponent instances are reused on each call; because the children
            // were cleared above, each is attached at most once.
            if (isStaff) {
                nameContainer.plus(staffGroupBox)
                staffGroupBox.text = firstPrefix
            }
            if (isDonate) {
                nameContainer.plus(donateGroupBox)
                donateGroupBox.text = secondPrefix
            }

            chatOverlay.chatSelection.addSystemChat()
        }
    }

    /**
     * Cache nodes are added directly as rows, filtered by the selected relation, and the player's
     * own node is excluded.
     */
    fun updateList() {
        friendList.children.clear()
        val youUuid = UIEngine.clientApi.minecraft().player.uniqueID
        cacheNode.values.filter { it.relation == selectCategoryType }.forEach { if (it.id != youUuid) friendList.addChild(it) }

        // Two stable sorts on a Boolean key, where false sorts first: after both passes the order
        // is other statuses, then ONLINE, then AFK. Example: [AFK a, ONLINE b, OFFLINE c] becomes
        // [a, c, b] and then [c, b, a].
        if (friendList.children.size > 1) friendList.children.sortBy {
            (it is SocialNode && UserStatusType.getTypeWithStatus(it.status) == UserStatusType.ONLINE)
        }

        if (friendList.children.size > 1) friendList.children.sortBy {
            (it is SocialNode && UserStatusType.getTypeWithStatus(it.status) == UserStatusType.AFK)
        }

        friendList.update()
        // Rows start disabled; the ones in view are shown for whichever tab was just listed.
        scrollFriendList.updateEnabled()
    }

    /**
     * With no entries it only hides the popup and clears currentPodMenu. Otherwise it rebuilds one
     * row per entry, sizes the container 2 units larger than the flex, and places it by the cursor
     * height.
     */
    fun sendContextMenu(vararg contextParams: ContextDataMenu) {
        val empty = contextParams.isEmpty()

        clickContextMenu.clear()
        contextMenuFlex.children.clear()
        contextMenuContainer.enabled = !empty
        if (empty) {
            chatOverlay.socialSection.currentPodMenu = null
            return
        }
        // Registered as the open menu, so hiding the section or closing the chat closes it.
        currentMenu = contextMenuContainer

        // Every top-level row receives the full entry list as its siblings, which the branch click
        // uses to close the other submenus.
        for (context in contextParams) contextMenuFlex.plus(dataContext(context, contextParams.toMutableList()))

        contextMenuFlex.update()

        contextMenuContainer.size.x = contextMenuFlex.size.x + 2.0
        contextMenuContainer.size.y = contextMenuFlex.size.y + 2.0

        val scaleFactor = UIEngine.clientApi.resolution().scaleFactor
        // LWJGL counts mouse Y from the bottom of the window in pixels, so this converts it to
        // top-down GUI units. Example: a height of 1080, mouse Y 780 and scale 2 give (1080 - 780)
        // / 2 = 150.
        val cursorY = (Display.getHeight() - Mouse.getY()) / scaleFactor

        val contextMenuSizeX = contextMenuContainer.size.x
        val contextMenuSizeY = contextMenuContainer.size.y
        // Example: a 147×40 menu with cursorY 150 gets offset (-143, 117, 50), which puts its
        // lower edge 7 units below the cursor height.
        contextMenuContainer.offset = V3(-contextMenuSizeX + 4.0, cursorY - contextMenuSizeY + 7.0, 50.0)
    }

    /**
     * Builds one 145×19 row with a transparent background, a trimmed gray title and an icon, plus
     * a hidden submenu built recursively from dataMenu. Leaf rows run accept and close the whole
     * menu. Branch rows run accept, mark their siblings closed and open their own submenu.
     */
    private fun dataContext(context: ContextDataMenu, siblingContexts: List<ContextDataMenu>): CarvedRectangle {
        val title = context.title
        val icon = context.icon
        val dataMenu = context.dataMenu

        lateinit var contentText: TextElement
        lateinit var contentIcon: TextElement
        val container = CarvedRectangle().apply {
            carveSize = 2.0
            this.size = V3(145.0, 19.0)
            this.color = Color(42, 102, 189, 0.0)

            // The title is passed through UIEngine.getMessageTrim with a limit of 112, so long
            // titles do not push into the icon.
            val titleMsg = UIEngine.getMessageTrim(title, 112)
            contentText = +TextElement().apply {
                content = titleMsg; origin = LEFT; align = LEFT
                this.offset.x = 7.0; color = Color(168, 168, 168)
            }

            contentIcon = +TextElement().apply {
                content = icon; origin = RIGHT; align = RIGHT
                this.offset.x = -5.5; this.offset.y = 0.5
                color = Color(168, 168, 168)
            }
        }

        val subMenu = container.plus(CarvedRectangle().apply {
            carveSize = 2.0; outLineSize = 1.0
            align = TOP; origin = TOP
            enabled = false
            color = Color(54, 54, 54)
            outLineColor = Color(75, 75, 75)

            onHover {
                hoverContextMenu = hovered
            }

            // Nesting depth follows dataMenu. Nested rows get dataMenu as their siblings and share
            // the same clickContextMenu map, so clicking one nested branch closes only the other
            // submenus on its level.
            val dataFlex = +Flex().apply {
                flexDirection = FlexDirection.DOWN; origin = CENTER; align = CENTER
                for (data in dataMenu) {
                    +dataContext(data, dataMenu)
                }
            }
            // The flex is laid out immediately so its size can set the submenu's size, 2 units
            // larger each way.
            dataFlex.update()

            size.x = dataFlex.size.x + 2.0
            size.y = dataFlex.size.y + 2.0

            // Скрываем подменю, если открыт другой пункт
            afterRender {
                // Clicking a sibling branch maps this entry to null, and rebuilding the menu
                // empties the map; either way the submenu is hidden on its next render.
                if (clickContextMenu[context] != container) enabled = false
            }
        })

        // Hovering fades the row background in and turns the text white over 0.13 s; leaving the
        // row reverses both.
        container.onHover {
            if (hovered && !hoverContextMenu) hoverContextMenu = true

            animate(0.13, Easings.CIRC_OUT) {
                color.alpha = if (hovered) 1.0 else 0.0
                contentText.color = if (hovered) Color(255, 255, 255) else Color(168, 168, 168)
                contentIcon.color = if (hovered) Color(255, 255, 255) else Color(168, 168, 168)
            }
        }

        if (dataMenu.isEmpty()) {
            container.onLeftClick {
                // The row is reset to its unhovered look right away, since the click either closes
                // the menu or opens a submenu over it.
                container.color.alpha = 0.0
                contentText.color = Color(168, 168, 168)
                contentIcon.color = Color(168, 168, 168)

                context.accept()
                sendContextMenu()
            }
        } else {
            container.onLeftClick {
                container.color.alpha = 0.0
                contentText.color = Color(168, 168, 168)
                contentIcon.color = Color(168, 168, 168)

                context.accept()

                // Entries are map keys, so two sibling entries that compare equal share one slot
                // and open or close together.
                siblingContexts.filter { it != context }.forEach { clickContextMenu[it] = null }
                clickContextMenu[context] = container
                subMenu.enabled = true
            }
        }

        return container
    }
}
