package ru.oblavan.clientapi

import dev.xdark.clientapi.ClientApi
import dev.xdark.clientapi.entry.ModMain
import io.netty.buffer.ByteBuf
import ru.oblavan.uiengine.UIEngine

/**
 * The client's mod entry: it keeps the client API, hands it to the UI engine, then runs onLoad and
 * onLoadAsync in that order.
 */
abstract class JavaMod : ModMain {

    lateinit var clientApi: ClientApi

    override fun load(api: ClientApi) {
        clientApi = api
        UIEngine.initialize(api)
        onLoad()
        onLoadAsync()
    }

    override fun unload() {}

    open fun onLoad() {}

    open fun onLoadAsync() {}
}

/**
 * Reads the game's string form: a VarInt byte length, then that many UTF-8 bytes.
 */
fun ByteBuf.readString(): String {
    var length = 0
    var shift = 0
    do {
        val b = readByte().toInt()
        length = length or ((b and 0x7F) shl shift)
        shift += 7
    } while (b and 0x80 != 0)
    return readCharSequence(length, Charsets.UTF_8).toString()
}
