package ru.oblavan.valentine

/**
 * The server's valentine payloads, read by Gson under these member names.
 */

/**
 * valentine:notify: the valentine just received.
 */
class ValentineNotify(val valentine: ValentineSkinData)

/**
 * valentine:response: the answer to /valentine-give. A result of 0 is success; otherwise errMsg
 * tells why.
 */
class ValentineResponse(val result: Int, val errMsg: String?)

/**
 * valentine:hello: the top list in rank order, the player's received valentines and the player's
 * own count and skins (skin name to count).
 */
class ValentineData(val rating: List<TopInfo>, val valentines: List<ValentineSkinData>, val player: PlayerInfo) {
    class User(val id: String, val displayName: String)

    class TopInfo(val user: User, val total: Int, val skins: Map<String, Int>)

    class PlayerInfo(val total: Int, val skins: Map<String, Int>)
}

/**
 * One valentine: its heart skin, its sender (null when anonymous) and its message.
 */
class ValentineSkinData(val skin: String, val source: String?, val message: String)
