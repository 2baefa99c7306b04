package ru.oblavan

import dev.xdark.clientapi.resource.ResourceLocation
import java.util.UUID
import ru.oblavan.notification.NotificationOverlay
import ru.oblavan.socials.SocialNode

const val nameSpace = "socials"

const val friendsCommand = "/friend"

@Suppress("INACCESSIBLE_TYPE")
lateinit var mod: SocialsMod

lateinit var chatOverlay: ChatOverlay

lateinit var notificationOverlay: NotificationOverlay

/**
 * Every texture resolves under nameSpace, so renaming it moves all lookups.
 */
val notifyTexture = ResourceLocation.of(nameSpace, "notify")
val chatTexture = ResourceLocation.of(nameSpace, "chat")
val settingsTexture = ResourceLocation.of(nameSpace, "settings")
val friendTexture = ResourceLocation.of(nameSpace, "friend")
val partyTexture = ResourceLocation.of(nameSpace, "party")
val heartTexture = ResourceLocation.of(nameSpace, "heart")
val giftTexture = ResourceLocation.of(nameSpace, "gift")
val spinningGlowTexture = ResourceLocation.of(nameSpace, "spinningGlow")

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
 * Paired with listNameHeart by index, so both lists must keep the same order and length.
 */
val listDataHeart = listOf("red", "eco", "gold", "peach", "purple",
    "staff", "dev", "build", "yt")
/**
 * The text after the newline shows as a second line, which §7 colours gray.
 */
val listNameHeart = listOf("Красное сердце", "Сердце природы", "Золотая реликвия",
    "Персиковая валентинка", "Нежный лепесток фиалки",
    "Кусочек любви команды Northvale\n§7Доступно только стаффу",
    "Кодерская любовь\n§7Доступно только разработчикам", "Билдерская любовь\n§7Доступно только нашим прекрасным билдерам",
    "Ютуберская любовь\n§7Доступно только ютуберам")
