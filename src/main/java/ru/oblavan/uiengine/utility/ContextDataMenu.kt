package ru.oblavan.uiengine.utility

/** One context-menu row: a title, an icon glyph, an optional submenu and what a click does. */
class ContextDataMenu(
    val title: String,
    val icon: String,
    val dataMenu: List<ContextDataMenu> = listOf(),
    val accept: () -> Unit
)
