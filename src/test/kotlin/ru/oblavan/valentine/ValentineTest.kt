/*
 * Tests the valentine section through TestSession, as the runner loads the mod. Every test starts
 * a session and ticks twice; by then one /valentine-hello has been sent, which the first test
 * checks. openSection delivers the HELLO payload, opens the section through its heart texture and
 * ticks. Other tests drive notify, response and the send window, and count hello requests or read
 * the frame's texts and textures.
 */
package ru.oblavan.valentine

import clientstub.Frame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.TestSession
import ru.oblavan.texts

/** One test a job, through the mod as the runner loads it. */
class ValentineTest {
    private val s = TestSession()

    private fun run(vararg commands: String) = s.exec(*commands)

    private fun texts() = s.texts()

    private fun draws(kind: Frame.Kind) = s.client.lastFrame().draws.filter { it.kind == kind }

    /**
     * Counts exact matches, so each hello request counts once.
     */
    private fun hellos() = s.out.count { it == "SEND /valentine-hello" }

    init {
        run("tick 2")
    }

    /**
     * The hello payload arrives before the heart button is clicked, so the section is built with
     * HELLO's data.
     */
    private fun openSection() {
        run("chat", "channel valentine:hello $HELLO")
        s.clickTexture("heart")
        run("tick 4")
    }

    @Test
    fun `hello is requested when the section is built and five minutes later while it is drawn`() {
        assertEquals(1, hellos())
        // The deadline runs on the real clock; move it instead of waiting five minutes.
        val loader = s.client.channels["valentine:hello"]!![0].javaClass.classLoader
        val overlay = Class.forName("ru.oblavan.SocialsModKt", true, loader).getMethod("getChatOverlay").invoke(null)
        val section = overlay.javaClass.getMethod("getValentineSection").invoke(overlay) as Any
        val deadline = { section.javaClass.getMethod("getLastUpdateHello").invoke(section) as Long }
        val now = System.currentTimeMillis() / 1000
        // The deadline is in seconds, 300 ahead. The ±1 allows for a second ticking over between
        // the two reads.
        assertTrue(deadline() in now + 299..now + 301)
        // Setting the deadline one second in the past makes the next hello due.
        section.javaClass.getMethod("setLastUpdateHello", Long::class.java).invoke(section, now - 1)
        run("tick 3")
        assertEquals(1, hellos(), "not drawn while the chat is closed")
        openSection()
        run("tick 5")
        assertEquals(2, hellos())
        assertTrue(deadline() >= now + 299)
    }

    @Test
    fun `hello fills the counter, the grid and the top list`() {
        openSection()
        val box = texts()
        assertEquals("42", box[box.indexOf("У вас валентинок:") + 1])
        assertEquals(listOf("socials:heart/red", "socials:heart/gold"), draws(Frame.Kind.TEXTURE).map { it.text }.filter { "heart/" in it })
        assertEquals(listOf("Be mine", "Alice", "Anon", "У вас валентинок:"), box.subList(0, 4))

        run("clicktext Топ", "tick 4")
        val top = texts()
        // Heads follow the rating list's order.
        assertEquals(listOf("Alice", "Bob", "Carol", "Dave"), draws(Frame.Kind.HEAD).map { it.text })
        // Alice shows her total and the counts of her two skins, 7 and 5. Bob's eco skin shows as
        // a heart texture.
        assertTrue(top.containsAll(listOf("Alice", "Валентинок: 12", "7", "5", "Dave", "Валентинок: 1")))
        assertTrue(draws(Frame.Kind.TEXTURE).any { it.text == "socials:heart/eco" })
        // '#n' in DungeonText: gold, silver, bronze, then white (the first vertex is the darkened shadow).
        val ranks = draws(Frame.Kind.TEXTURE).filter { it.text.endsWith(":symbols") }.map { it.argb }
        assertEquals(listOf(0xFF4B3A12, 0xFF303030, 0xFF4B3112, 0xFF4B4B4B).map { it.toInt() }, ranks)

        // Switching back to the box tab shows the counter again.
        run("clicktext Ящик", "tick 4")
        assertTrue("У вас валентинок:" in texts())
    }

    @Test
    fun `notify shows a notification, or files it when valentine notices are off, then asks for hello`() {
        // A notify triggers a hello at once, so the count goes from 1 to 2.
        run("channel valentine:notify ${notify("Hello!")}")
        assertEquals(2, hellos())
        run("tick 3")
        val popup = texts()
        assertTrue(popup.any { it.endsWith("Вам валентинка!") } && popup.containsAll(listOf("Hello!", "От Alice")))

        // Waiting 6 s lets the popup close before the settings are changed.
        run("wait 6", "chat")
        s.clickTexture("settings")
        // With valentine notices turned off, a notify still asks for hello but shows no popup.
        run("clicktext Уведомления", "clicktext Валентинки", "channel valentine:notify ${notify("Second")}")
        assertEquals(3, hellos())
        assertFalse("Second" in texts())
        // The filed notice is shown after the notify texture is clicked.
        s.clickTexture("notify")
        run("tick 4")
        assertTrue("Second" in texts())
    }

    @Test
    fun `the send window fills, completes, pastes and sends`() {
        openSection()
        run("clicktext Подарить")
        assertEquals("SCREEN SendValentineGui", s.out.last())
        val tiles = draws(Frame.Kind.TEXTURE).map { it.text }
        // The player's skins are red × 3 and peach × 1. The first tile is the selected one, which
        // is why red appears twice until peach is chosen.
        assertEquals(listOf("socials:heart/red", "socials:heart/red", "socials:heart/peach"), tiles)
        assertTrue(texts().containsAll(listOf("3", "1")))
        run("clicktext Подарить")
        // With no nick or text entered, clicking Подарить sends nothing.
        assertFalse(s.out.any { it.startsWith("SEND /valentine-give") }, "inactive while empty")

        s.clickTexture("heart/peach")
        assertEquals("socials:heart/peach", draws(Frame.Kind.TEXTURE)[0].text)
        // Typing in the nick field sends tab-complete requests under the key VALENTINE_NICK.
        assertTrue("SEND /tbc VALENTINE_NICK Ali" in run("clicktext Ник игрока", "type Ali"))
        run("channel uiengine:tbc {\"key\":\"VALENTINE_NICK\",\"list\":[\"Alice\",\"Alina\"]}", "key TAB")
        run("clicktext Текст на валентинке", "clipboard Hi there", "key LCONTROL+V")
        val label = s.client.lastFrame().draws.last { it.text == "Отправить анонимно" }
        // Clicks 18 px left of the label, beside its text.
        run("click ${label.x - 18} ${label.y + 4}")
        // The command joins nick, skin, a third field and the message with semicolons; that field
        // is 1 after the click.
        assertTrue("SEND /valentine-give Alice;peach;1;Hi there" in run("clicktext Подарить"))
        assertEquals(listOf("SCREEN none"), run("key ESCAPE"))

        // The same window opens from a friend's menu, and after two ticks it shows Bob's nick.
        run("channel friends:list [{\"uuid\":\"$BOB\",\"relation\":\"FRIEND\",\"name\":\"Bob\",\"status\":\"ONLINE\"}]", "chat")
        s.clickTexture("friend")
        run("tick 4", "clicktext Bob", "clicktext Подарить валент")
        assertEquals("SCREEN SendValentineGui", s.out.last())
        run("tick 2")
        assertTrue("Bob" in texts())
    }

    @Test
    fun `a response closes the window and reports in chat`() {
        openSection()
        run("clicktext Подарить")
        // Result 0 closes the window and prints the success line with the §a prefix.
        val ok = run("channel valentine:response {\"result\":0}")
        assertTrue("SCREEN none" in ok && "CHAT §aВалентинка отправлена!" in ok)
        run("chat", "tick 4", "clicktext Подарить")
        // Any other result closes the window too and prints errMsg with the §c prefix.
        val fail = run("channel valentine:response {\"result\":3,\"errMsg\":\"Игрок не найден\"}")
        assertTrue("SCREEN none" in fail && "CHAT §cИгрок не найден" in fail)
    }

    private companion object {
        /**
         * Used both in HELLO's rating and in the friends:list payload, so one player appears in
         * both.
         */
        const val BOB = "22222222-2222-2222-2222-222222222222"
        fun notify(message: String) = """{"valentine":{"skin":"red","source":"Alice","message":"$message"}}"""
        /**
         * The regex removes newlines and the spaces around them, so the JSON fits on one runner
         * command line.
         */
        val HELLO = """{"rating":[
            {"user":{"id":"11111111-1111-1111-1111-111111111111","displayName":"Alice"},"total":12,"skins":{"red":7,"gold":5}},
            {"user":{"id":"$BOB","displayName":"Bob"},"total":4,"skins":{"eco":4}},
            {"user":{"id":"33333333-3333-3333-3333-333333333333","displayName":"Carol"},"total":2,"skins":{}},
            {"user":{"id":"44444444-4444-4444-4444-444444444444","displayName":"Dave"},"total":1,"skins":{}}],
            "valentines":[{"skin":"red","source":"Alice","message":"Be mine"},{"skin":"gold","message":"Anon"}],
            "player":{"total":42,"skins":{"red":3,"peach":1}}}""".replace(Regex("\\s*\n\\s*"), "")
    }
}
