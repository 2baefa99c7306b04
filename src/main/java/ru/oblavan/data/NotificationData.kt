package ru.oblavan.data

/**
 * One notice, as the server sends it on `socials:notify` (Gson reads it under these names) or as
 * the mod builds it itself. Colours are 0xRRGGBB: `color` is the bright one (outline and progress
 * bar), `secondColor` the dark card fill. The timeout is in milliseconds. `custom` is set by the
 * notices the mod makes itself (valentines) and is read by nothing.
 *
 * `{"openChatId":null,"type":"friends_request","text":"Steve хочет дружить","color":2778813,
 * "secondColor":1389922,"timeout":5000,"buttons":[...],"chatMessage":"Заявка от Steve"}`
 */
class NotificationData(
    val openChatId: String?,
    val type: String?,
    val text: String?,
    val color: Int,
    val secondColor: Int,
    val timeout: Long,
    val buttons: List<NotificationButton>?,
    val chatMessage: String?,
    val custom: Boolean = false,
)
