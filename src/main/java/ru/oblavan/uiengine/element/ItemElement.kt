package ru.oblavan.uiengine.element

// The 3D elements: only UI.kt's builders construct them and nothing sets what they would show,
// so they draw nothing beyond their children.

class ItemElement : AbstractElement()

class CuboidElement : AbstractElement()

class SphereElement : AbstractElement()
