package ru.oblavan.data

/**
 * A button on a notice: `{"text":"Принять","color":4885740,"command":"/friend accept Steve",
 * "disabled":false,"close":true}`. The colour picks the button palette whose fill or hover fill it
 * is. A click always sends the command (when there is one) and closes the notice; the two flags
 * travel with the button and are read by nothing.
 */
class NotificationButton(
    val text: String?,
    val color: Int,
    val command: String?,
    val disabled: Boolean,
    val close: Boolean,
)
