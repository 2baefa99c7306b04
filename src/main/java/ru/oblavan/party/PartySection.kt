/*
 * Builds a party panel with a framed details block, holding party info and a party-type dropdown,
 * plus a title card offering to create a party. The title card is built as a field, then init adds
 * the details frame to body first and the title card second. The frame lays out its flex column
 * before sizing itself from that height.
 */
package ru.oblavan.party

import org.lwjgl.input.Mouse
import ru.oblavan.GuiSection
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.utility.drop
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.ColorButton
import ru.oblavan.uiengine.utility.DOWN
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3

class PartySection: GuiSection() {


    val title = CarvedRectangle {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(186.0, 50.0)
        // Raised in z to 150 so the title card can layer over the details frame it shares body
        // with.
        offset.z = 150.0
        color = BLUE_28
        outLineColor = BLUE_28

        +TextElement {
            content = "У вас не создано пати"
            align = TOP_LEFT
            origin = TOP_LEFT
            offset = V3(7.0, 7.0)
        }

        +DynamicButton(text = "Создать пати \ue0f7", ColorButton.BLUE) {
            // 172 is the card width 186 minus the 7.0 inset on each side, and the info rows use
            // the same width.
            dynamicSizeX = 172.0
            align = BOTTOM_LEFT
            origin = BOTTOM_LEFT
            offset = V3(7.0, -7.0)
            onLeftClick {
                // Only sends the chat command; nothing in this section changes in response here.
                UIEngine.clientApi.chat().sendChatMessage("/party create")
            }
        }
    }

    init {

        onHover {
            // LWJGL's getDWheel returns and resets the wheel delta since the last read, so
            // discarding it drops scroll input while the pointer is over the section.
            Mouse.getDWheel()
        }


        body.plus(CarvedRectangle {

            val info = +Flex {
                flexDirection = DOWN
                flexSpacing = 7.0
                align = TOP_LEFT
                origin = TOP_LEFT
                offset = V3(7.0, 7.0)

                +RectangleElement {

                    size = V3(172.0, 22.0)

                    +TextElement {
                        content = "Пати 'PlayerOne'"
                        align = TOP_LEFT
                        origin = TOP_LEFT
                    }
                    +TextElement {
                        content = "Игроков §7100.000 §fиз §7100.000"
                        align = BOTTOM_LEFT
                        origin = BOTTOM_LEFT
                    }
                    +TextElement {
                        content = "\ue418"
                        align = RIGHT
                        origin = RIGHT
                        offset = V3(2.0, 1.0)
                        scale = V3(2.0, 2.0)
                    }
                }


                +RectangleElement {
                    size = V3(172.0, 19.0)

                    +TextElement {
                        content = "Тип пати:"
                        align = LEFT
                        origin = LEFT
                    }


                    +drop(
                        "Открытый",
                        110.0,
                        ColorButton.BLUE,
                        listOf("Открытый", "Закрытый", "По приглашению")
                    ) {
                        // Pinned top right, the 110-wide dropdown leaves the left of the 172-wide
                        // row for the label.
                        align = TOP_RIGHT
                        origin = TOP_RIGHT
                    }
                }

            }
            // Runs before info.size is read below, so the frame height comes from the laid-out
            // rows.
            info.update()

            // Outer frame height follows the laid-out content plus padding
            carveSize = 2.0
            outLineSize = 1.0
            // 14.0 is the 7.0 top offset of info repeated as bottom padding.
            size = V3(186.0, info.size.y + 14.0)
            color = BLUE_28
            outLineColor = BLUE_28
        })
        body.plus(title)
    }

}
