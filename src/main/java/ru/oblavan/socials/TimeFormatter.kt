package ru.oblavan.socials

import implario.humanize.Humanize
import java.time.Duration

/**
 * Gives a duration in its largest whole unit, in Russian words: '5 минут', '2 часа', '1 день'.
 */
class TimeFormatter {
    fun format(duration: Duration): String = when {
        duration.toDays() > 0 -> plural(duration.toDays(), "день", "дня", "дней")
        duration.toHours() > 0 -> plural(duration.toHours(), "час", "часа", "часов")
        else -> plural(duration.toMinutes(), "минуту", "минуты", "минут")
    }

    private fun plural(n: Long, one: String, few: String, many: String) =
        "$n " + Humanize.plurals(one, few, many, n.toInt())
}

val timeFormatter = TimeFormatter()
