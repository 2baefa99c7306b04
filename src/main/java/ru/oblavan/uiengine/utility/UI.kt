package ru.oblavan.uiengine.utility

import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.CuboidElement
import ru.oblavan.uiengine.element.DropElement
import ru.oblavan.uiengine.element.DungeonText
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.ItemElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.SphereElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.buttons.DynamicButton
import ru.oblavan.uiengine.element.switchs.SwitchElement

/**
 * Each builder constructs the element, runs setup with the element as receiver, and returns it.
 * The caller still has to add the result to a parent.
 */
fun rectangle(setup: RectangleElement.() -> Unit): RectangleElement {
    val rectangle = RectangleElement()
    setup.invoke(rectangle)
    return rectangle
}

fun text(setup: TextElement.() -> Unit): TextElement {
    val text = TextElement()
    setup.invoke(text)
    return text
}

fun item(setup: ItemElement.() -> Unit): ItemElement {
    val item = ItemElement()
    setup.invoke(item)
    return item
}

/**
 * With contextGui left null, the input is created without a context; setup runs after the
 * constructor.
 */
fun input(contextGui: ContextGui? = null, setup: InputElement.() -> Unit): InputElement {
    val input = InputElement(contextGui)
    setup.invoke(input)
    return input
}

fun cube(setup: CuboidElement.() -> Unit): CuboidElement {
    val cube = CuboidElement()
    setup.invoke(cube)
    return cube
}

fun sphere(setup: SphereElement.() -> Unit): SphereElement {
    val sphere = SphereElement()
    setup.invoke(sphere)
    return sphere
}

fun carved(setup: CarvedRectangle.() -> Unit): CarvedRectangle {
    val carvedRectangle = CarvedRectangle()
    setup.invoke(carvedRectangle)
    return carvedRectangle
}

/**
 * The text and palette go to the constructor, and setup runs afterwards. Anything setup assigns
 * therefore overrides what the constructor derived from them.
 */
fun dynamicButton(text: String, colorButton: ColorButton, setup: DynamicButton.() -> Unit): DynamicButton {
    val dynamicButton = DynamicButton(text, colorButton)
    setup.invoke(dynamicButton)
    return dynamicButton
}

fun dungeonText(setup: DungeonText.() -> Unit): DungeonText {
    val dungeonText = DungeonText()
    setup.invoke(dungeonText)
    return dungeonText
}

fun switch(setup: SwitchElement.() -> Unit): SwitchElement {
    val switchElement = SwitchElement()
    setup.invoke(switchElement)
    return switchElement
}

/**
 * The header, width, palette and options are fixed at construction, before setup runs.
 */
fun drop(contentHeader: String, sizeX: Double, colorButton: ColorButton, contentSelect: List<String>, setup: DropElement.() -> Unit): DropElement {
    val drop = DropElement(contentHeader, sizeX, colorButton, contentSelect)
    setup.invoke(drop)
    return drop
}
