package ru.oblavan.uiengine.utility.font

/** A glyph's cell in the symbols atlas (column index, row line) and its width in atlas pixels. */
class SymbolData(val index: Int, val line: Int, val symbolSize: Double)
