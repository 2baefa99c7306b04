/*
 * Builds a hidden confirmation panel that asks the player to retype a random five-digit code
 * before an action goes ahead. open draws a fresh code, shows it and clears the input. Both the
 * accept button and Enter in the input go through accept, which runs onAccept only on an exact
 * match and otherwise plays the input's failure animation. Back runs onBack directly, and accept
 * never hides the panel, so the owner calls close. dialogButtons adds the shared accept/back
 * button pair to any messenger dialog.
 */
package ru.oblavan.chat.element

import java.util.Random
import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.V3

/**
 * A confirmation: accept runs onAccept only once the shown random code is typed; a wrong code
 * flashes the input.
 */
class CaptchaElement(
    gui: MainMenu,
    acceptText: String,
    backText: String,
    private val onAccept: () -> Unit,
    onBack: () -> Unit
) : CarvedRectangle() {

    /**
     * Stays empty until open is first called; each later open replaces it.
     */
    private var code = ""

    private val codeText = TextElement().apply {
        align = TOP
        origin = TOP
        offset = V3(0.0, 22.0)
        color = ORANGE_LIGHT
        scale = V3(2.0, 2.0)
    }

    private val input = InputElement(gui).apply {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(140.0, 19.0)
        align = TOP
        origin = TOP
        offset = V3(0.0, 48.0)
        color = Color(54, 54, 54)
        outLineColor = Color(75, 75, 75)
        // Only digits and at most five of them, which matches the length of every generated code.
        allowSymbols = "0123456789"
        maxSymbol = 5
        hint = "Код"
        enterPress = { accept() }
    }

    init {
        enabled = false
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(154.0, 100.0)
        align = CENTER
        origin = CENTER
        color = Color(54, 54, 54)
        outLineColor = Color(75, 75, 75)

        +TextElement().apply {
            content = "Введите код"
            align = TOP
            origin = TOP
            offset = V3(0.0, 7.0)
        }
        +codeText
        +input

        dialogButtons(acceptText, backText, { accept() }, onBack)
    }

    private fun accept() {
        if (input.content == code) onAccept() else input.failAnimation()
    }

    fun open() {
        // nextInt(90000) gives 0..89999, so the code falls in 10000..99999; for example, 2345
        // yields "12345". A new code is drawn on every open, so a code from an earlier opening no
        // longer passes.
        code = (10000 + Random().nextInt(90000)).toString()
        codeText.content = code
        // Cleared so that the previous attempt is not compared against the new code.
        input.resetContent()
        enabled = true
    }

    fun close() {
        enabled = false
    }
}

/** The accept (blue, bottom left) and back (red, bottom right) buttons of a messenger dialog. */
internal fun CarvedRectangle.dialogButtons(acceptText: String, backText: String, onAccept: () -> Unit, onBack: () -> Unit) {
    +DynamicButton(acceptText, ColorButton.BLUE).apply {
        dynamicSizeX = 83.0
        align = BOTTOM_LEFT
        origin = BOTTOM_LEFT
        offset = V3(7.0, -7.0)
        onLeftClick { onAccept() }
    }

    +DynamicButton(backText, ColorButton.RED).apply {
        dynamicSizeX = 52.0
        align = BOTTOM_RIGHT
        origin = BOTTOM_RIGHT
        offset = V3(-7.0, -7.0)
        onLeftClick { onBack() }
    }
}
