/*
 * Client mod entry point that loads textures, reads settings and then waits, through a GameLoop
 * handler, until the player has player info before building its UI. On that first ready tick it
 * creates the notification and chat overlays and registers the handlers that use them: rendering
 * with mouse-edge dispatch, a local test command, the notify and friend-list channels, and two
 * self-rescheduling refresh loops. The lateinit overlays and the UUID and nickname caches are
 * top-level state shared with the rest of the mod, and the overlays may only be read after that
 * tick. The channels are registered before the first friend request is sent, so the reply finds a
 * handler.
 */
package ru.oblavan

import dev.xdark.clientapi.event.chat.ChatSend
import dev.xdark.clientapi.event.lifecycle.GameLoop
import dev.xdark.clientapi.event.network.ServerSwitch
import dev.xdark.clientapi.event.render.RenderTickPost
import dev.xdark.clientapi.event.window.WindowResize
import dev.xdark.clientapi.gui.ingame.ChatScreen
import dev.xdark.clientapi.resource.ResourceLocation
import dev.xdark.clientapi.text.HoverEvent
import dev.xdark.clientapi.text.Style
import dev.xdark.clientapi.text.Text

import java.nio.file.Files
import java.util.UUID

import org.lwjgl.input.Mouse

import ru.oblavan.clientapi.JavaMod
import ru.oblavan.clientapi.readString
import ru.oblavan.data.NotificationButton
import ru.oblavan.data.NotificationData
import ru.oblavan.data.hasChatNotify
import ru.oblavan.data.Settings
import ru.oblavan.data.saveSettings
import ru.oblavan.data.settings
import ru.oblavan.data.settingsPath
import ru.oblavan.data.SocialInfo
import ru.oblavan.notification.Notification
import ru.oblavan.notification.NotificationOverlay
import ru.oblavan.socials.SocialNode
import ru.oblavan.uiengine.ClickEvent
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.registerHandler
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.MouseButton

const val nameSpace = "socials"

const val friendsCommand = "/friend"

/**
 * Assigned at the start of onLoad, so reading it earlier throws.
 */
@Suppress("INACCESSIBLE_TYPE")
lateinit var mod: SocialsMod

/**
 * Assigned only inside the GameLoop handler once player info exists, so any earlier read throws.
 */
lateinit var chatOverlay: ChatOverlay

lateinit var notificationOverlay: NotificationOverlay

/**
 * Each location pairs the namespace with a name that must match the second argument given to
 * loadTextureFromJar in onLoad.
 */
val notifyTexture = ResourceLocation.of(nameSpace, "notify")
val chatTexture = ResourceLocation.of(nameSpace, "chat")
val settingsTexture = ResourceLocation.of(nameSpace, "settings")
val friendTexture = ResourceLocation.of(nameSpace, "friend")
val partyTexture = ResourceLocation.of(nameSpace, "party")
val heartTexture = ResourceLocation.of(nameSpace, "heart")
val giftTexture = ResourceLocation.of(nameSpace, "gift")
val spinningGlowTexture = ResourceLocation.of(nameSpace, "spinningGlow")

/**
 * One SocialNode per UUID, filled and pruned by the friends:list handler. Nodes survive between
 * list updates, so their state is reused.
 */
val cacheNode = mutableMapOf<UUID, SocialNode>()

// UUID to nickname cache
val cacheNicks = mutableMapOf<UUID, String>()

// Nickname to UUID cache
val cacheUuids = mutableMapOf<String, UUID>()

// UUID to texture properties cache
val cacheTextures = mutableMapOf<UUID, Map<String, String>>()

var isStaff = false

var isDonate = false

var isBetaTest = false

/**
 * These keys are index-aligned with listNameHeart: both hold nine entries in the same order, and
 * each key also names a texture loaded in onLoad.
 */
val listDataHeart = listOf("red", "eco", "gold", "peach", "purple",
    "staff", "dev", "build", "yt")
val listNameHeart = listOf("Красное сердце", "Сердце природы", "Золотая реликвия",
    "Персиковая валентинка", "Нежный лепесток фиалки",
    "Кусочек любви команды Northvale\n§7Доступно только стаффу",
    "Кодерская любовь\n§7Доступно только разработчикам", "Билдерская любовь\n§7Доступно только нашим прекрасным билдерам",
    "Ютуберская любовь\n§7Доступно только ютуберам")

class SocialsMod : JavaMod() {

    override fun onLoad() {
        mod = this
        UIEngine.textureManager.loadTextureFromJar("socials", "chat", "chat.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "notify", "notify.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "settings", "settings.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "friend", "friend.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "party", "party.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "heart", "heart.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "gift", "gift.png")
        UIEngine.textureManager.loadTextureFromJar("socials", "spinningGlow", "spinningGlow.png")
        // For example, key "red" registers texture "heart/red" from the file
        // "heart/heart_red.png".
        listDataHeart.forEach { UIEngine.textureManager.loadTextureFromJar("socials", "heart/$it", "heart/heart_$it.png") }
    }

    override fun onLoadAsync() {
        var readable = true
        // Only the first line of the file is parsed as JSON. A missing file quietly yields
        // defaults. Any other failure, including an empty file where get(0) throws, prints the
        // error, yields defaults and marks the file unreadable.
        settings =
            try {
                Files.readAllLines(settingsPath).run {
                    UIEngine.gson.fromJson(get(0), Settings::class.java)
                }
            } catch (e: Exception) {
                if (e !is java.nio.file.NoSuchFileException) {
                    println("Unable to read settings:")
                    e.printStackTrace()
                    readable = false
                }
                Settings()
            }
        // Written back at once, so a file exists even after falling back to defaults; one that
        // could not be read is kept until a setting changes.
        if (readable) saveSettings()
        UIEngine.soundManager.loadSoundFromUrl("https://storage.example/socials/sound/notification.ogg")
        // Captured by the handler closure so that the setup block runs only on the first tick
        // where the player and its player info are non-null.
        var loaded = false
        UIEngine.registerHandler<GameLoop> {
            val player = clientApi.minecraft().player
            if (!loaded && player?.playerInfo != null) {
                loaded = true
                val youUuid = player.uniqueID
                notificationOverlay = NotificationOverlay()
                chatOverlay = ChatOverlay()
                val socialSection = chatOverlay.socialSection
                val friendList = socialSection.friendList
                val scrollFriendList = socialSection.scrollFriendList
                // The scroll state is refreshed after the same 0.13 delay used by the GuiSection
                // slide animation.
                UIEngine.registerHandler<WindowResize> { UIEngine.schedule(0.13) { scrollFriendList.updateEnabled() } }
                // Uses the player object captured on the first ready tick, not a fresh lookup.
                UIEngine.registerHandler<ServerSwitch> { socialSection.updateInfo(player) }

                // Holds the previous up or down state for three buttons. Each button's ordinal
                // serves both as the array index and as the LWJGL button number.
                val lastMouseState = booleanArrayOf(false, false, false)
                UIEngine.registerHandler<RenderTickPost> {
                    // The chat overlay is drawn only while it is enabled, which happens when the
                    // chat screen is open. Notifications are drawn every frame.
                    if (chatOverlay.enabled) chatOverlay.transformAndRender()

                    notificationOverlay.transformAndRender()
                    MouseButton.VALUES.forEach { btn ->
                        val idx = btn.ordinal
                        val oldState = lastMouseState[idx]
                        val newState = Mouse.isButtonDown(
                            idx
                        )
                        // A ClickEvent fires only on a change of state, with true for a press and
                        // false for a release, so holding a button produces no repeated events.
                        if (oldState != newState) {
                            val notificationHovered = notificationOverlay.foremostHovered
                            // The notification overlay wins: the chat overlay receives the event
                            // only when no notification is hovered or the hovered one has no
                            // onClick.
                            if (notificationHovered?.onClick != null) notificationHovered.onClick?.invoke(
                                ClickEvent(
                                    newState,
                                    btn
                                )
                            ) else chatOverlay.foremostHovered?.onClick?.invoke(ClickEvent(newState, btn))
                            // The stored state is updated whichever overlay handled the event, so
                            // every transition is reported only once.
                            lastMouseState[idx] = newState
                        }
                    }
                }

                UIEngine.registerHandler<ChatSend> {
                    // The message is cancelled so it is not sent on, and a test notification with
                    // two buttons is built locally instead.
                    if (message == "/dev notify") {
                        setCancelled(true)
                        notificationOverlay.push(
                            Notification(
                                NotificationData(
                                    null,
                                    "TEST",
                                    "hello\nhello",
                                    0x2A66BD,
                                    0x153562,
                                    3000L,
                                    listOf(
                                        NotificationButton("Принять \uE0EB", 0x4A8CEC, "hello", false, true),
                                        NotificationButton("Отмена \uE0EC", 0xE73D4B, "hello", false, true)
                                    ),
                                    "Вам уведомление!",
                                )
                            )
                        )
                    }
                }

                // Both loops are started only once, because this block runs a single time.
                updateOnlineStatuses(friendList)
                updateRequestFriend()

                UIEngine.registerChannel("socials:notify") {
                    val data = UIEngine.gson.fromJson(readString(), NotificationData::class.java)
                    val notify = Notification(data)
                    // The && checks bind tighter than the ||. For example, a "streams"
                    // notification while notifyStreams is off goes to pushSelection, and no chat
                    // line is printed. A chat notification with no openChatId is looked up with an
                    // empty id.
                    if (data.type == "friends_request" && !settings.notifyFriendRequests || data.type == "streams" && !settings.notifyStreams || data.type == "friend_join" && !settings.notifyFriendJoin || data.type == "chat_messenger_notify" && !hasChatNotify(data.openChatId ?: "")) {
                        notificationOverlay.pushSelection(notify)
                    } else {
                        notificationOverlay.push(notify)
                        // Only the first button shapes the chat line, supplying the hover text
                        // from its text and the click command from its command.
                        if (data.chatMessage != null) {
                            val text = Text.of(data.chatMessage)
                            val buttons = data.buttons
                            if (!buttons.isNullOrEmpty()) {
                                val btn = buttons[0]
                                text.style = Style.create()
                                if (btn.text != null) text.style.hoverEvent = HoverEvent.of(
                                    HoverEvent.Action.SHOW_TEXT,
                                    Text.of(btn.text)
                                )
                                if (btn.command != null) text.style.clickEvent = dev.xdark.clientapi.text.ClickEvent.of(
                                    dev.xdark.clientapi.text.ClickEvent.Action.RUN_COMMAND,
                                    btn.command
                                )
                            }
                            clientApi.chat().printChatMessage(text)
                        }
                    }
                }
                UIEngine.registerChannel("friends:list") {
                    val socials = UIEngine.gson.fromJson(readString(), Array<SocialInfo>::class.java)
                    // The rendered list is emptied first, while cacheNode keeps every node that is
                    // not explicitly dropped below.
                    friendList.children.clear()

                    socials.forEach { info ->
                        val uuid = info.uuid
                        // A missing relation or "NONE" removes the player from the cache, so they
                        // vanish from the rebuilt list.
                        if (info.relation == null || info.relation == "NONE") {
                            cacheNode.remove(uuid)
                        } else {
                            // Existing nodes are updated in place, and optional fields that arrive
                            // as null keep their earlier values.
                            val cur = cacheNode[uuid] ?: SocialNode(uuid)
                            val textures = info.textures
                            val curNick = info.name
                            cur.relation = info.relation
                            // A null or empty texture map leaves any cached textures untouched.
                            if (textures != null && textures.isNotEmpty()) cacheTextures[info.uuid] = textures
                            // "NaN" means no name was sent, so the old name stays. cacheNicks
                            // keeps the first nickname seen for a UUID, while cacheUuids always
                            // takes the latest mapping.
                            if (curNick != "NaN") {
                                cur.name = curNick
                                if (!cacheNicks.containsKey(uuid)) cacheNicks[uuid] = curNick
                                cacheUuids[curNick] = uuid
                            }
                            if (info.realm != null) cur.realm = info.realm
                            if (info.status != null) cur.status = info.status
                            if (info.firstPrefix != null) cur.firstPrefix = info.firstPrefix
                            if (info.secondPrefix != null) cur.secondPrefix = info.secondPrefix
                            // A non-positive value becomes -1. Otherwise the value is subtracted
                            // from the current time: with a clock of 1,000,000 and a value of
                            // 60,000, the result is 940,000.
                            cur.lastSeenTime =
                                if (info.lastSeenOnline <= 0) -1 else System.currentTimeMillis() - info.lastSeenOnline
                            if (info.partyUid != null) cur.partyUid = info.partyUid
                            cacheNode[uuid] = cur
                        }
                    }
                    // This walks every cached node, not only the ones in this packet. The local
                    // player's own entry refreshes the section header, and every other node
                    // reloads its head.
                    cacheNode.values.forEach {
                        if (it.id == youUuid) {
                            socialSection.updateInfo(player, true)
                        } else {
                            it.head.uuid = it.id
                            it.head.nickname = it.name
                            it.head.reload()
                        }
                    }
                    socialSection.updateList()
                    scrollFriendList.updateEnabled()
                }
                // Requests the first list now that the friends:list channel is registered to
                // receive the reply.
                clientApi.chat().sendChatMessage("/friend request")
            }
            // On every tick after setup, the overlay is visible exactly while the chat screen is
            // open. Closing chat disables and clears any open menu, as closeMenu does.
            if (loaded) {
                chatOverlay.enabled = clientApi.minecraft().currentScreen() is ChatScreen
                if (!chatOverlay.enabled) {
                    val currentMenu = chatOverlay.socialSection.currentMenu
                    if (currentMenu != null) {
                        currentMenu.enabled = false
                        chatOverlay.socialSection.currentMenu = null
                    }
                }
            }
        }
    }

    // Sends a friend request, then schedules itself again with the same delay, so the request
    // repeats for the rest of the session.
    private fun updateRequestFriend() {
        UIEngine.schedule(3600) {
            clientApi.chat().sendChatMessage("/friend request")
            updateRequestFriend()
        }
    }

    // Every 5 time units each SocialNode child refreshes its info, non-SocialNode children are
    // skipped, and the loop then reschedules itself.
    private fun updateOnlineStatuses(friendList: Flex) {
        UIEngine.schedule(5) {
            friendList.children.filterIsInstance<SocialNode>().forEach {
                it.updateInfo()
            }
            updateOnlineStatuses(friendList)
        }
    }

}
