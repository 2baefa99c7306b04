package ru.oblavan.uiengine.element

import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.utility.Color

/**
 * Text in lines split on \n, each lineHeight high (emptyLineHeight when empty). Its size follows
 * the text as soon as content is set. Content is translated through the language manager unless
 * localDisable is set first.
 */
class TextElement() : AbstractElement() {
    constructor(setup: TextElement.() -> Unit) : this() {
        setup()
    }

    var localDisable = false
    var shadow = false
    var lineHeight = 9.0
        set(value) {
            field = value
            resize()
        }
    var emptyLineHeight = 5.0
        set(value) {
            field = value
            resize()
        }
    var content = ""
        set(value) {
            field = if (localDisable) value else UIEngine.clientApi.languageManager().currentLocale.formatMessage(value)
            resize()
        }

    init {
        color = Color(255, 255, 255)
    }

    private val lines get() = if (content.isEmpty()) listOf() else content.split("\n")

    private fun resize() {
        size.x = lines.maxOfOrNull { UIEngine.getStringWidth(it) } ?: 0.0
        size.y = lines.sumOf { if (it.isEmpty()) emptyLineHeight else lineHeight }
    }

    override fun paint() {
        val argb = color.argb
        // The font renderer draws an alpha under 4 as opaque, so such text is skipped.
        if (argb ushr 24 < 4) return
        val font = UIEngine.clientApi.fontRenderer()
        var y = 0.0
        for (line in lines) {
            if (shadow) font.drawStringWithShadow(line, 0f, y.toFloat(), argb)
            else font.drawString(line, 0f, y.toFloat(), argb)
            y += if (line.isEmpty()) emptyLineHeight else lineHeight
        }
    }
}
