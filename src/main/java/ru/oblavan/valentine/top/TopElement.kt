/*
 * Builds one leaderboard card: a 186x59 carved rectangle showing a player head, name, valentine
 * count, a rank badge and a bottom row of skin tiles. Everything is built once in init from the
 * constructor values; nothing is rebuilt if those values change. Each tile widens itself after
 * rendering to fit its count text. Hovering the card slides the tile row left when it is wider
 * than the card's inner width.
 */
package ru.oblavan.valentine.top

import dev.xdark.clientapi.resource.ResourceLocation
import java.util.UUID
import kotlin.math.max
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.DungeonText
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.BLUE_28
import ru.oblavan.uiengine.utility.GRAY_LIGHT
import ru.oblavan.uiengine.utility.ORANGE_LIGHT
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.uiengine.utility.YELLOW_LIGHT
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.BOTTOM
import ru.oblavan.uiengine.utility.BOTTOM_LEFT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.util.RenderHead

class TopElement(
    val rank: Int,
    val uuid: UUID,
    val name: String,
    val valentines: Int,
    val skins: Map<String, Int>
) : CarvedRectangle() {
    /**
     * The card size is fixed, and the 186 width matches the hard-coded 186 - 14 check in the hover
     * handler, so both must change together.
     */
    init {
        carveSize = 2.0
        outLineSize = 1.0
        size = V3(186.0, 59.0)
        color = BLUE_28
        outLineColor = BLUE_28

        +RenderHead(uuid, name).apply {
            size = V3(16.0, 16.0)
            align = TOP_LEFT
            origin = TOP_LEFT
            offset = V3(7.0, 7.0)
        }

        +TextElement().apply {
            lineHeight = 11.0
            emptyLineHeight = 11.0
            // The second line is prefixed with a formatting code, so only the count line gets that
            // styling.
            content = "$name\n§8Валентинок: $valentines"
            align = TOP_LEFT
            origin = TOP_LEFT
            offset = V3(28.0, 5.0)
        }

        +DungeonText().apply {
            content = "#$rank"
            shadow = true
            align = TOP_RIGHT
            origin = TOP_RIGHT
            offset = V3(-7.0, 5.0)
            scale = V3(1.5, 1.5)
            // Only ranks 1, 2 and 3 get a distinct colour; any other rank, including 0 or negative
            // values, falls through to white.
            colorContent = when (rank) {
                1 -> YELLOW_LIGHT
                2 -> GRAY_LIGHT
                3 -> ORANGE_LIGHT
                else -> WHITE
            }
        }

        // The row is anchored 7 px in from the bottom-left corner, and the hover animation moves
        // it by changing only offset.x.
        val skinFlexs = +Flex().apply {
            flexDirection = FlexDirection.RIGHT
            flexSpacing = 2.0
            align = BOTTOM_LEFT
            origin = BOTTOM_LEFT
            offset = V3(7.0, -7.0)

            // Each map entry becomes one tile in the map's iteration order: the key picks the
            // texture "heart/<key>" in the "socials" namespace, and the value is the count shown.
            skins.forEach { (data, countData) ->
                +CarvedRectangle().apply {
                    carveSize = 1.0
                    outLineSize = 1.0
                    size = V3(16.0, 24.0)
                    color = BLUE_28
                    outLineColor = BLUE_28

                    +RectangleElement().apply {
                        size = V3(16.0, 16.0)
                        align = TOP
                        origin = TOP
                        color = WHITE
                        textureLocation = ResourceLocation.of("socials", "heart/$data")
                    }

                    val count
 = +TextElement().apply {
                        content = countData.toString()
                        align = BOTTOM
                        origin = BOTTOM
                        offset = V3(0.0, -2.0)
                    }

                    // Widen the card to fit the count text
                    afterRender {
                        // The width is the count's pixel width plus 4, but never below the 16 px
                        // icon width; for example, a string 24 px wide gives 28, and "5" at about
                        // 6 px stays 16.
                        val newSize = max(UIEngine.clientApi.fontRenderer().getStringWidth(count.content) + 4.0, 16.0)
                        // Assigning only on change avoids writing the size on every frame once it
                        // has settled.
                        if (size.x != newSize) size.x = newSize
                    }

                }
            }
        }

        // Slide an overflowing skin row left while hovered
        onHover {
            // The usable width is 172, which is 7 px of margin on each side; for example, a 200 px
            // row gives plusX 28 and an offset of -21, which puts its right edge at 179, 7 px from
            // the card's right side.
            if (skinFlexs.size.x > 186 - 14) {
                val plusX = skinFlexs.size.x - (186 - 14)
                // When the row fits, neither branch runs, so the row stays at its resting offset
                // of 7.
                if (hovered) animate(0.13, Easings.CIRC_OUT) { skinFlexs.offset.x = 7.0 - plusX }
                else animate(0.13, Easings.CIRC_IN) { skinFlexs.offset.x = 7.0 }
            }
        }
    }


}
