/*
 * Each constant holds one button palette: fill colours for the normal, hover, selected and
 * disabled states, the outline colours for the same four states, and a dark dropMainColor.
 * Consumers read the nine public values; DynamicButton and DropElement receive a constant through
 * the builders in UI.kt. The constants are fixed at class load and never change.
 */
package ru.oblavan.uiengine.utility

/**
 * Constructor parameters are plain parameters, not properties, so each one is copied into a
 * matching val below; each entry must pass all nine.
 */
enum class ColorButton(color: Color, colorHover: Color, colorSelect: Color, colorDisable: Color, outLineColor: Color, outLineColorHover: Color, outLineColorSelect: Color, outLineColorDisable: Color, dropMainColor: Color) {
    /**
     * Most palettes follow the same scheme: hover is lighter and select darker than the base
     * colour, and the outline is one step lighter than the fill (BLUE outline 74,140,236 equals
     * its colorHover). The disabled fill is the base RGB with a fourth argument of 0.62, and the
     * disabled outline is the select RGB with 0.62.
     */
    BLUE(
        color = Color(42, 102, 189),
        colorHover = Color(74, 140, 236),
        colorSelect = Color(39, 84, 149),
        colorDisable = Color(42, 102, 189, 0.62),
        outLineColor = Color(74, 140, 236),
        outLineColorHover = Color(119, 171, 248),
        outLineColorSelect = Color(42, 102, 189),
        outLineColorDisable = Color(39, 84, 149, 0.62),
        dropMainColor = Color(21, 53, 98)
    ),
    /**
     * RED keeps the same scheme: outLineColorSelect equals the base colour 169,25,37, and
     * dropMainColor 74,15,21 is darker than colorSelect. GRAY at the end breaks it: its disabled
     * fill uses its select shade, and its disabled outline has alpha 0.28.
     */
    RED(
        color = Color(169, 25, 37),
        colorHover = Color(231, 61, 75),
        colorSelect = Color(102, 19, 27),
        colorDisable = Color(169, 25, 37, 0.62),
        outLineColor = Color(231, 61, 75),
        outLineColorHover = Color(243, 92, 105),
        outLineColorSelect = Color(169, 25, 37),
        outLineColorDisable = Color(102, 19, 27, 0.62),
        dropMainColor = Color(74, 15, 21)
    ),YELLOW(
        color = Color(239, 172, 0),
        colorHover = Color(255, 202, 66),
        colorSelect = Color(141, 104, 8),
        colorDisable = Color(239, 172, 0, 0.62),
        outLineColor = Color(255, 202, 66),
        outLineColorHover = Color(255, 218, 123),
        outLineColorSelect = Color(239, 172, 0),
        outLineColorDisable = Color(141, 104, 8, 0.62),
        dropMainColor = Color(85, 63, 6)
    ),GREEN(
        color = Color(34, 174, 73),
        colorHover = Color(73, 223, 115),
        colorSelect = Color(20, 98, 41),
        colorDisable = Color(34, 174, 73, 0.62),
        outLineColor = Color(73, 223, 115),
        outLineColorHover = Color(105, 242, 144),
        outLineColorSelect = Color(34, 174, 73),
        outLineColorDisable = Color(20, 98, 41, 0.62),
        dropMainColor = Color(4, 72, 22)
    ),ORANGE(
        color = Color(224, 118, 20),
        colorHover = Color(255, 157, 66),
        colorSelect = Color(150, 74, 9),
        colorDisable = Color(224, 118, 20, 0.62),
        outLineColor = Color(255, 157, 66),
        outLineColorHover = Color(255, 179, 109),
        outLineColorSelect = Color(224, 118, 20),
        outLineColorDisable = Color(150, 74, 9, 0.62),
        dropMainColor = Color(92, 43, 1)
    ),PURPLE(
        color = Color(91, 39, 201),
        colorHover = Color(126, 74, 236),
        colorSelect = Color(56, 13, 149),
        colorDisable = Color(91, 39, 201, 0.62),
        outLineColor = Color(126, 74, 236),
        outLineColorHover = Color(149, 105, 244),
        outLineColorSelect = Color(91, 39, 201),
        outLineColorDisable = Color(56, 13, 149, 0.62),
        dropMainColor = Color(36, 9, 94)
    ),PINK(
        color = Color(237, 31, 167),
        colorHover = Color(240, 98, 192),
        colorSelect = Color(136, 10, 93),
        colorDisable = Color(237, 31, 167, 0.62),
        outLineColor = Color(240, 98, 192),
        outLineColorHover = Color(255, 134, 214),
        outLineColorSelect = Color(237, 31, 167),
        outLineColorDisable = Color(136, 10, 93, 0.62),
        dropMainColor = Color(83, 15, 60)
    ),AQUA(
        color = Color(3, 188, 188),
        colorHover = Color(24, 212, 212),
        colorSelect = Color(6, 95, 95),
        colorDisable = Color(3, 188, 188, 0.62),
        outLineColor = Color(24, 212, 212),
        outLineColorHover = Color(55, 239, 239),
        outLineColorSelect = Color(3, 188, 188),
        outLineColorDisable = Color(6, 95, 95, 0.62),
        dropMainColor = Color(8, 63, 63)
    ),GRAY(
        color = Color(54, 54, 54),
        colorHover = Color(112, 112, 112),
        colorSelect = Color(75, 75, 75),
        colorDisable = Color(75, 75, 75, 0.62),
        outLineColor = Color(75, 75, 75),
        outLineColorHover = Color(168, 168, 168),
        outLineColorSelect = Color(112, 112, 112),
        outLineColorDisable = Color(112, 112, 112, 0.28),
        dropMainColor = Color(54, 54, 54)
    );

    /**
     * Public copies of the constructor arguments, read by the UI elements when they pick a colour
     * for their current state.
     */
    val color = color
    val colorHover = colorHover
    val colorSelect = colorSelect
    val colorDisable = colorDisable
    val outLineColor = outLineColor
    val outLineColorHover = outLineColorHover
    val outLineColorSelect = outLineColorSelect
    val outLineColorDisable = outLineColorDisable
    val dropMainColor = dropMainColor
}
