package ru.oblavan.data

import java.util.UUID

/**
 * One entry of the friends:list payload. Every field has a default, so Gson builds it through the
 * no-arg constructor and a missing field keeps that default.
 */
class SocialInfo {
    lateinit var uuid: UUID
    val relation: String? = null
    val textures: Map<String, String>? = null
    val name = "NaN"
    val realm: String? = null
    val status: String? = null
    val firstPrefix: String? = null
    val secondPrefix: String? = null
    // Milliseconds since the player was last online; zero or less when unknown.
    val lastSeenOnline = 0L
    val partyUid: UUID? = null
}
