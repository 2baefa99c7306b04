/*
 * Tests the UI engine directly on a client Session, with no mod loading. Each test hangs children
 * on root with +, then feeds runner commands (ticks, mouse moves, clicks, keys, wheel) and checks
 * the last frame's shapes or the elements' own state. Expected shape strings are in screen pixels:
 * root's corner plus each child's placement within root.
 */
package ru.oblavan.uiengine

import clientstub.Frame
import clientstub.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.uiengine.element.ContextGui
import ru.oblavan.uiengine.element.InputElement
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.BLUE
import ru.oblavan.uiengine.utility.BOTTOM_RIGHT
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.GRAY
import ru.oblavan.uiengine.utility.RED_62
import ru.oblavan.uiengine.utility.ScrollHandler
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import kotlin.math.PI

/**
 * The engine driven by the stand-in client: a ContextGui screen whose root is a 200×100 rectangle
 * centred in the 960×540 GUI, so the root's top left is at (380, 220).
 */
class EngineTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own Session and root.
     */
    private val client = Session()
    private val root: RectangleElement

    init {
        // UIEngine must be initialised with the client's api before any element or screen is
        // built.
        UIEngine.initialize(client.api())
        root = RectangleElement { size = V3(200.0, 100.0); align = CENTER; origin = CENTER }
        ContextGui().apply {
            // root is both set as rootElement and added as a child before open.
            rootElement = root
            addChild(root)
            open()
        }
    }

    /**
     * Unlike TestSession.exec, this drops the printed lines. Tests read state or frames instead.
     */
    private fun run(vararg lines: String) = lines.forEach { client.exec(it) }

    /** The shapes of the last frame, the screen's backdrop left out. */
    private fun shapes() = client.lastFrame().draws.filter { it.kind == Frame.Kind.SHAPE }.drop(1).map { it.toString() }

    /**
     * Defaults to WHITE; setup runs afterwards and may override it.
     */
    private fun rect(w: Double, h: Double, setup: RectangleElement.() -> Unit = {}) =
        RectangleElement { size = V3(w, h); color = WHITE; setup() }

    /**
     * Traced placements: the rotated 20×10 is centred at root plus (30, 30) = (410, 250) and
     * turned to 10×20, giving 405,240. The red 10×10, scaled to 20×20 about root's centre (480,
     * 270), gives 470,260. The blue sits 5 in from root's bottom right (580, 320), giving a corner
     * at 555,305. They are drawn by offset.z, 0, 1, 2. The disabled rect does not appear.
     */
    @Test
    fun `elements are placed by align, offset and origin, scaled and turned about that point, in z order`() {
        root.color = GRAY
        root + rect(20.0, 10.0) { align = BOTTOM_RIGHT; origin = BOTTOM_RIGHT; offset = V3(-5.0, -5.0, 2.0); color = BLUE }
        root + rect(10.0, 10.0) { align = CENTER; origin = CENTER; scale = V3(2.0, 2.0); offset.z = 1.0; color = RED_62 }
        root + rect(20.0, 10.0) { origin = CENTER; offset = V3(30.0, 30.0); rotation.radians = PI / 2 }
        root + rect(5.0, 5.0) { enabled = false }
        run("tick")
        assertEquals(
            listOf(
                "SHAPE 380 220 200 100 #FF707070", "SHAPE 405 240 10 20 #FFFFFFFF",
                "SHAPE 470 260 20 20 #9EA91925", "SHAPE 555 305 20 10 #FF2A66BD"
            ), shapes()
        )
    }

    @Test
    fun `hover and drawing stop at every mask above, nested masks intersect, disabled parts are not hovered`() {
        // clip covers 380..430 × 220..270. With colorMask off, the mask itself draws no shape.
        val clip = root + rect(50.0, 50.0) { mask = true; colorMask = false }
        val inner = clip + rect(100.0, 20.0) { offset.y = 10.0 }
        val nested = clip + rect(50.0, 10.0) { offset = V3(25.0, 35.0); mask = true; colorMask = false }
        // Its child is clipped by both masks: nested's left half inside clip is 405..430, so 25
        // wide.
        nested + rect(50.0, 10.0)
        val seen = mutableListOf<String>()
        inner.onHover { seen += "$hovered" }

        // (400, 240) lies inside clip and inside inner's band 230..250.
        run("move 400 240")
        assertTrue(inner.hovered && clip.hovered)
        assertEquals(listOf("SHAPE 380 230 50 20 #FFFFFFFF", "SHAPE 405 255 25 10 #FFFFFFFF"), shapes())
        // x = 450 is still inside inner's 100 width (380..480) but outside clip (380..430), so the
        // mask ends the hover.
        run("move 450 240")
        assertFalse(inner.hovered)
        run("move 400 240")
        // Disabling clip clears the hover of clip and of inner on the next tick.
        clip.enabled = false
        run("tick")
        assertFalse(inner.hovered || clip.hovered)
        // The handler reads hovered each time it changes: on, off, back on, and off when clip is
        // disabled.
        assertEquals(listOf("true", "false", "true", "false"), seen)
    }

    /**
     * The untouched 40×40 is foremost at (400, 240) but has no handler, so the press goes to both,
     * which has one. (450, 250) lies beyond both's 420 edge, so only back gets it. (450, 290) hits
     * the 20×20 at 440..460 × 280..300, whose onClick runs on press (down true) and on release.
     */
    @Test
    fun `the foremost hovered element with a handler gets left and right presses, onClick every press and release`() {
        val events = mutableListOf<String>()
        (root + rect(100.0, 100.0)).onLeftClick { events += "back" }
        val both = root + rect(40.0, 40.0)
        both.onLeftClick { events += "left" }
        both.onRightClick { events += "right" }
        root + rect(40.0, 40.0)
        (root + rect(20.0, 20.0) { offset = V3(60.0, 60.0) }).onClick = { events += "$down $button" }

        run("click 400 240", "click 400 240 right", "click 450 250", "click 450 290")
        assertEquals(listOf("left", "right", "back", "true LEFT", "false LEFT"), events)
    }

    /**
     * Children are 10, 20 and 30 long with spacing 2. RIGHT puts them at 0, 12 and 34, a length of
     * 34 + 30 = 64. LEFT mirrors them as 64 − at − own: 54, 32, 0. The reversed DOWN flex places
     * the 30×8 first, so the first child lands at 8 + 2 + 5 + 2 = 17. In wrap, 34 + 30 > 35, so
     * the third child opens a line at 10 + 2 = 12, giving a height of 12 + 8 = 20.
     */
    @Test
    fun `flex lays out along its direction with spacing, reversed, wrapped, and takes its content's size`() {
        fun flex(setup: Flex.() -> Unit) = root + Flex {
            flexSpacing = 2.0
            setup()
            +rect(10.0, 10.0); +rect(20.0, 5.0); +rect(30.0, 8.0)
        }
        val right = flex { }
        val left = flex { flexDirection = FlexDirection.LEFT }
        val down = flex { flexDirection = FlexDirection.DOWN; isReversed = true }
        val wrap = flex { size.x = 35.0; overflowWrap = true }
        val manual = flex { autoUpdate = false }
        run("tick")

        fun places(flex: Flex) = flex.children.map { listOf(it.offset.x, it.offset.y) }
        assertEquals(listOf(listOf(0.0, 0.0), listOf(12.0, 0.0), listOf(34.0, 0.0)), places(right))
        assertEquals(V3(64.0, 10.0), right.size)
        assertEquals(listOf(listOf(54.0, 0.0), listOf(32.0, 0.0), listOf(0.0, 0.0)), places(left))
        assertEquals(listOf(listOf(0.0, 17.0), listOf(0.0, 10.0), listOf(0.0, 0.0)), places(down))
        assertEquals(V3(30.0, 27.0), down.size)
        assertEquals(listOf(listOf(0.0, 0.0), listOf(12.0, 0.0), listOf(0.0, 12.0)), places(wrap))
        assertEquals(V3(35.0, 20.0), wrap.size)
        // With autoUpdate off, a tick leaves the offsets untouched until update is called.
        assertEquals(0.0, manual.children.last().offset.x)
        manual.update()
        assertEquals(places(right), places(manual))
    }

    @Test
    fun `scrolling stays within the content and shows only the rows in view`() {
        val list = Flex { flexDirection = FlexDirection.DOWN }
        repeat(10) { list + rect(50.0, 20.0) { enabled = false } }
        root + rect(50.0, 50.0) { mask = true; colorMask = false; +list }
        val scroll = ScrollHandler(list).apply { sizeYMain = 50.0 }
        // Reads the wheel after every frame, so each wheel command moves one STEP of 20.
        list.afterRender { scroll.update() }
        fun shown() = list.children.indices.filter { list.children[it].enabled }

        scroll.updateEnabled()
        // At 0 the view is 0..50. Row 2 (40..60) starts inside it; row 3 starts at 60.
        assertEquals(listOf(0, 1, 2), shown())
        // The move animates over 0.13 s, so waiting 0.3 s lets offset.y reach the target.
        run("wheel -120", "wait 0.3")
        assertEquals(-20.0, scroll.scrollPosition)
        assertEquals(-20.0, list.offset.y)
        scroll.updateEnabled()
        // View 20..70: row 0 ends exactly at 20, so it is out, and row 3 (60..80) is in.
        assertEquals(listOf(1, 2, 3), shown())
        repeat(10) { run("wheel -120") }
        // Ten more steps would reach −220, but the lower bound −150 holds.
        assertEquals(-150.0, scroll.scrollPosition)
        repeat(10) { run("wheel 120") }
        assertEquals(0.0, scroll.scrollPosition)
        // Without animation the offset jumps at once. The view 150..200 then holds rows 7, 8 and
        // 9; row 6 ends at 140.
        scroll.position(-1000.0, false)
        assertEquals(listOf(-150.0, -150.0), listOf(scroll.scrollPosition, list.offset.y))
        assertEquals(listOf(7, 8, 9), shown())
        scroll.startPosition(false)
        assertEquals(0.0, list.offset.y)
    }

    @Test
    fun `animations ease to their end values, chain, replace a running move and leave shared constants alone`() {
        // Inside the block, V3 components are recorded and move over time, while mask is set at
        // once, as the next assertion shows.
        val box = root + rect(10.0, 10.0) { color = BLUE }
        box.animate(0.2, Easings.QUAD_OUT) {
            offset.x = 100.0
            color.alpha = 0.0
            mask = true
        }.thenAnimate(0.1) { offset.x = 50.0 }
        assertEquals(listOf(0.0, true), listOf(box.offset.x, box.mask))
        run("tick 3")
        // 75 is QUAD_OUT at t = 0.5: 1 − 0.5² = 0.75 of the way to 100.
        assertEquals(75.0, box.offset.x)
        run("tick 2")
        assertEquals(listOf(100.0, 0.0), listOf(box.offset.x, box.color.alpha))
        run("tick 2")
        assertEquals(50.0, box.offset.x)
        // The box's colour has faded to alpha 0, yet the shared BLUE constant still reads 1.
        assertEquals(1.0, BLUE.alpha)

        // V3 setters record each move by vector and component index, so the later animation of
        // size.x takes the place of the running one.
        box.animate(1.0) { size = V3(100.0, 100.0) }
        run("tick")
        box.animate(0.1) { size.x = 0.0 }
        run("tick 5")
        assertEquals(0.0, box.size.x)
    }

    /**
     * The two 0.11 s blocks run in the order they were scheduled, before the 0.14 s one. The 1 s
     * block waits for the second wait.
     */
    @Test
    fun `scheduled blocks run once their delay has passed, in time order`() {
        val log = mutableListOf<String>()
        UIEngine.schedule(0.14) { log += "a" }
        UIEngine.schedule(0.11) { log += "b" }
        UIEngine.schedule(1) { log += "c" }
        UIEngine.schedule(0.11) { log += "d" }
        run("tick")
        assertEquals(listOf<String>(), log)
        run("wait 0.3")
        assertEquals(listOf("b", "d", "a"), log)
        run("wait 1")
        assertEquals(listOf("b", "d", "a", "c"), log)
    }

    @Test
    fun `Ctrl+V pastes into the typing input that allows it, and the server's completions fill it on Tab`() {
        // Both inputs are typing, but only the one with activePaste takes Ctrl+V.
        val input = InputElement().apply { typing = true; activePaste = true; tabComplete = "NICK" }
        val other = InputElement().apply { typing = true }
        run("clipboard Pla", "key LCONTROL+V")
        assertEquals(listOf("Pla", ""), listOf(input.content, other.content))

        run("type y")
        // Each typed character sends the tabComplete key and the current text, here NICK and
        // "Play".
        assertTrue("SEND /tbc NICK Play" in client.out())
        // The server's list answers that key, and each Tab steps to the next entry.
        run("channel ${UIEngine.TAB_CHANNEL} {\"key\":\"NICK\",\"list\":[\"Player\",\"Playful\"]}", "key TAB")
        assertEquals("Player", input.content)
        run("key TAB")
        assertEquals("Playful", input.content)
    }
}
