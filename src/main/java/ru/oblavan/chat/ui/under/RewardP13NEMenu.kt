/*
 * Builds a hidden dimming overlay, the size of the messenger's root element, with a centred card
 * that shows the gift texture and a wrapped title. open fills in the title, sizes the overlay and
 * shows it; the back button only hides it again. While the overlay is enabled, MainMenu stops its
 * scroll wheels, and selecting a chat hides it.
 */
package ru.oblavan.chat.ui.under

import ru.oblavan.chat.ui.MainMenu
import ru.oblavan.giftTexture
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.ORANGE_28
import ru.oblavan.uiengine.utility.ORANGE_DARK_62
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE

/**
 * The gift view a P13N card opens: the gift and its title over the whole menu, and a way back.
 */
class RewardP13NEMenu(private val gui: MainMenu) : CarvedRectangle() {

    private val titleText = TextElement().apply {
        localDisable = true
        lineHeight = 12.0
        emptyLineHeight = 12.0
        align = TOP
        origin = TOP
        // Placed at 102, just under the gift image, which spans from 24 to 96.
        offset = V3(0.0, 102.0)
    }

    init {
        enabled = false
        carveSize = 3.0
        align = TOP_RIGHT
        origin = TOP_RIGHT
        offset = V3(0.0, 0.0, 75.0)
        color = Color(0, 0, 0, 0.62)

        +CarvedRectangle().apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(154.0, 160.0)
            align = CENTER
            origin = CENTER
            color = ORANGE_DARK_62
            outLineColor = ORANGE_28

            +TextElement().apply {
                content = "Подарок"
                align = TOP
                origin = TOP
                offset = V3(0.0, 7.0)
                color = ORANGE_LIGHT
            }
            +RectangleElement().apply {
                size = V3(72.0, 72.0)
                align = TOP
                origin = TOP
                offset = V3(0.0, 24.0)
                textureLocation = giftTexture
                color = WHITE
            }
            +titleText
            +DynamicButton("Назад", ColorButton.RED).apply {
                dynamicSizeX = 52.0
                align = BOTTOM
                origin = BOTTOM
                offset = V3(0.0, -7.0)
                // Only hides the overlay; the chat underneath stays as it was.
                onLeftClick { this@RewardP13NEMenu.enabled = false }
            }
        }
    }

    // The card passes the gift's uuid as well; the view shows only its title.
    fun open(uuid: String, title: String) {
        titleText.content = UIEngine.clientApi.fontRenderer().listFormattedStringToWidth(title, 140).joinToString("\n")
        gui.sendToolTip()
        // Covers the whole root (425 by 268), so the translucent black fill dims the entire menu;
        // with no root the overlay gets zero size.
        size = gui.rootElement?.size ?: V3(0.0, 0.0)
        enabled = true
    }
}
