@file:JvmName("ValentineSectionKt")

package ru.oblavan.valentine

/**
 * One shared instance, opened by the gift button and closed on response.
 */
val sendValentineGui: SendValentineGui = SendValentineGui()
