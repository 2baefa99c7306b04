/*
 * Provides the valentine leaderboard section: a red header with two navigation buttons above a
 * vertically scrolling list of TopElement cards. Callers fill the list with clearTopUsers and
 * addTopUser. The list sits inside a masking rectangle, whose height is recomputed after each list
 * render from the chat overlay's height while this section is the current one. Scrolling advances
 * only while the section is hovered.
 */
package ru.oblavan.valentine.top

import org.lwjgl.input.Mouse
import ru.oblavan.GuiSection
import ru.oblavan.chatOverlay
import ru.oblavan.isChatScreen
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.RED_28
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.valentine.sendValentineGui

class ValentineTopSection : GuiSection() {
    /**
     * The header card is raised to z 150 and added to the body after the masked list.
     */
    val title: CarvedRectangle

    private val topList: Flex
    private val scroll: ScrollHandler

    fun clearTopUsers() {
        // This empties the child collection directly, so the old cards are dropped at once and the
        // scroll state is not reset here.
        topList.children.clear()
    }

    fun addTopUser(topElement: TopElement) {
        topList.addChild(topElement)
    }

    init {
        // This is subtracted from the available overlay height when sizing the mask.
        val headerOffset = 14.0

        title = CarvedRectangle().apply {
            carveSize = 2.0
            outLineSize = 1.0
            size = V3(186.0, 50.0)
            offset.z = 150.0
            color = RED_28
            outLineColor = RED_28

            +TextElement().apply {
                content = "Топ по валентинкам"
                align = TOP
                origin = TOP
                offset = V3(0.0, 7.0)
            }

            +DynamicButton("Ящик", ColorButton.RED).apply {
                dynamicSizeX = 81.0
                align = BOTTOM_LEFT
                origin = BOTTOM_LEFT
                offset = V3(7.0, -7.0)
                // Switches the chat overlay to its valentine section.
                onLeftClick { chatOverlay.openSection(chatOverlay.valentineSection, null) }
            }

            +DynamicButton("Подарить", ColorButton.RED).apply {
                dynamicSizeX = 81.0
                align = BOTTOM_RIGHT
                origin = BOTTOM_RIGHT
                offset = V3(-7.0, -7.0)
                // Opens the separate send-valentine GUI instead of switching overlay sections.
                onLeftClick { sendValentineGui.openGui() }
            }
        }

        topList = Flex().apply {
            flexDirection = FlexDirection.DOWN
            flexSpacing = 5.0

            align = TOP_RIGHT
            origin = TOP_RIGHT
        }

        // The handler scrolls topList, and its visible height, sizeYMain, is kept in sync by the
        // resize code below.
        scroll = ScrollHandler(topList)

        // Consume the wheel delta while hovered
        onHover {
            Mouse.getDWheel()
        }

        // This is a mask-only rectangle with colour writes off, so it clips the list without
        // drawing itself; it starts at height 0 until the first qualifying render sizes it.
        body + RectangleElement().apply {
            size = V3(186.0, 0.0)
            color = WHITE
            colorMask = false
            mask = true

            topList.afterRender {
                if (isChatScreen() && chatOverlay.currentSection == this@ValentineTopSection) {
                    // For example, with an overlay 300 high and offset.y 60, the height becomes
                    // 300 - 60 - 14 = 226.
                    val newSize = chatOverlay.size.y - offset.y - headerOffset
                    if (size.y != newSize) {
                        size.y = newSize
                        // The scroll viewport is updated together with the mask so both share one
                        // height.
                        scroll.sizeYMain = newSize
                    }
                    if (this@ValentineTopSection.hovered && isChatScreen()) {
                        // The scroll position advances only while the section is hovered and chat
                        // is open.
                        scroll.update()
                    }
                }

            }

            +topList
        }

        body + title
    }
}
