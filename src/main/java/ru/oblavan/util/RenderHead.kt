/*
 * Draws a player head at the element's size, with a grey carved placeholder and a looping loading
 * stripe while no skin profile is set. reload looks up cacheTextures by uuid, builds a GameProfile
 * from the stored skinURL and skinDigest, and hides the placeholder. If the entry is missing or
 * lacks either key, urlCache builds those values from the uuid, stores them first and then does
 * the same. The head is drawn each frame only while the placeholder is disabled.
 */
package ru.oblavan.util

import com.mojang.authlib.GameProfile
import com.mojang.authlib.properties.Property
import java.util.UUID
import ru.oblavan.cacheTextures
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3

class RenderHead(var uuid: UUID, var nickname: String) : RectangleElement() {
    /**
     * Stays null until reload or urlCache builds a profile.
     */
    private var gameProfile: GameProfile? = null
    /**
     * Child placeholder; its enabled flag is the "still loading" state the head renderer checks.
     */
    private val emptyLoad: CarvedRectangle
    
    init {
               
        val rectangle = CarvedRectangle()
        rectangle.enabled = false
        rectangle.carveSize = 1.0
        rectangle.align = CENTER
        rectangle.origin = CENTER
        rectangle.color = Color(112, 112, 112, 0.28)

        val lineProcent = RectangleElement()
        lineProcent.align = LEFT
        lineProcent.origin = LEFT
        lineProcent.color = Color(112, 112, 112, 0.28)
        // lineLoad is the loading stripe inside the placeholder; lastCycle lives in this closure
        // and starts at -1 so the first frame starts an animation.
        val lineLoad = with(rectangle) { +lineProcent }
        var lastCycle = -1L
        rectangle.afterRender {
            // Keeps the stripe as tall as the placeholder after a resize.
            if (lineLoad.size.y != rectangle.size.y) {
                lineLoad.size.y = rectangle.size.y
            }

            val cycleMillis = 1500
            val cycle = System.currentTimeMillis() / cycleMillis
            val timeSize = 0.24
            val timeMove = 0.48
            val timeStay = 0.1
            // restart the loading stripe once per cycle, on the cycle's first frame
            if (cycle != lastCycle) {
                lastCycle = cycle
                // Width grows to 3 and shrinks to 0, 0.24 each, which together match timeMove
                // 0.48, so the stripe returns to zero width as it reaches the right edge. It then
                // snaps back to the left over timeStay 0.1.
                lineLoad.animate(timeSize, Easings.NONE) {
                    lineLoad.size.x = 3.0
                }.thenAnimate(timeSize) {
                    lineLoad.size.x = 0.0
                }

                lineLoad.animate(timeMove, Easings.NONE) {
                    lineLoad.align = RIGHT

                    lineLoad.origin = RIGHT

                }.thenAnimate(timeStay) {
                    lineLoad.align = LEFT
                    lineLoad.origin = LEFT
                }
            }
        }

        emptyLoad = +rectangle
        // Default size of 8 by 8; reload runs at construction, so a cached or generated profile is
        // ready before the first frame.
        this.size = V3(8.0, 8.0)
        reload()
        afterRender {
            // Copies this element's size onto the placeholder whenever they differ.
            if (emptyLoad.size != size) {
                emptyLoad.size = size
            }
            // Draws at local 0,0 with the element's size truncated to whole pixels.
            if (!emptyLoad.enabled) UIEngine.clientApi.overlayRenderer()
                .drawPlayerHead(0, 0, size.x.toInt(), size.y.toInt(), gameProfile)
        }
    }

    fun reload() {
        // The placeholder shows first; every branch except a key mapped to null hides it again
        // during the same call.
        emptyLoad.enabled = true
        if (!cacheTextures.containsKey(uuid)) {
          urlCache()
        } else {
            val textures = cacheTextures[uuid]
            if (textures != null) {
                // An entry missing either key is rebuilt with urlCache; otherwise the cached
                // strings are cast and used as-is.
                if (!textures.containsKey("skinURL") || !textures.containsKey("skinDigest")) {
                urlCache()
                } else {
                    val skinUrl = textures["skinURL"] as String
                    val skinDigest = textures["skinDigest"] as String
                    val profile = GameProfile(uuid, nickname)
                    profile.properties.put("skinURL", Property("skinURL", skinUrl))
                    profile.properties.put("skinDigest", Property("skinDigest", skinDigest))
                    gameProfile = profile
                    if (emptyLoad.enabled) {
                        emptyLoad.enabled = false
                    }
                }
            }
        }
    }

    private fun urlCache() {
        // Both values come only from the uuid, so urlCache needs no network call and fills the
        // cache entry for later lookups.
        val skinUrl = "https://webdata.skins.example/textures/skin/$uuid"
        val skinDigest = "$uuid"

        cacheTextures[uuid] = mapOf(
            Pair("skinURL", skinUrl),
            Pair("skinDigest", skinDigest)
        )

        val profile = GameProfile(uuid, nickname)
        profile.properties.put("skinURL", Property("skinURL", skinUrl))
        profile.properties.put("skinDigest", Property("skinDigest", skinDigest))
        gameProfile = profile
        if (emptyLoad.enabled) {
            emptyLoad.enabled = false
        }
    }
}
