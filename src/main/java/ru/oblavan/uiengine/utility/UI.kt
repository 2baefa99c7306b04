/*
 * Builder helpers for a DSL: each creates one element, applies the caller's lambda with that
 * element as receiver, and returns it. A helper takes extra arguments only where the element's
 * constructor needs them. Because apply runs the lambda before returning, the element is fully set
 * up before the caller adds it to a parent.
 */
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

fun rectangle(setup: RectangleElement.() -> Unit): RectangleElement = RectangleElement().apply(setup)

fun text(setup: TextElement.() -> Unit): TextElement = TextElement().apply(setup)

fun item(setup: ItemElement.() -> Unit): ItemElement = ItemElement().apply(setup)

/**
 * contextGui defaults to null and goes straight to the InputElement constructor.
 */
fun input(contextGui: ContextGui? = null, setup: InputElement.() -> Unit): InputElement = InputElement(contextGui).apply(setup)

fun cube(setup: CuboidElement.() -> Unit): CuboidElement = CuboidElement().apply(setup)

fun sphere(setup: SphereElement.() -> Unit): SphereElement = SphereElement().apply(setup)

fun carved(setup: CarvedRectangle.() -> Unit): CarvedRectangle = CarvedRectangle().apply(setup)

/**
 * The label and palette are fixed at construction; the setup lambda can only adjust the element
 * afterwards.
 */
fun dynamicButton(text: String, colorButton: ColorButton, setup: DynamicButton.() -> Unit): DynamicButton = DynamicButton(text, colorButton).apply(setup)

fun dungeonText(setup: DungeonText.() -> Unit): DungeonText = DungeonText().apply(setup)

fun switch(setup: SwitchElement.() -> Unit): SwitchElement = SwitchElement().apply(setup)

/**
 * sizeX and the contentSelect list are passed to the constructor before setup runs.
 */
fun drop(contentHeader: String, sizeX: Double, colorButton: ColorButton, contentSelect: List<String>, setup: DropElement.() -> Unit): DropElement = DropElement(contentHeader, sizeX, colorButton, contentSelect).apply(setup)
