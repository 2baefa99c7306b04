/*
 * Feeds notices into the socials:notify channel and follows them to the screen, the chat and the
 * notifications section. Covered here: the toast's slide-in and chat line, muting by type and by
 * chat, the five-toast limit, the messenger sound, toast buttons, the dev sample, and the
 * section's deduplication and ordering. notice() builds each notice as JSON. section() opens the
 * section and returns its card texts with the bell's badge, which tests compare against what the
 * toasts did.
 */
package ru.oblavan.notification

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.TestSession

/** Toasts, the notifications section and their data, through the mod as the runner joins it. */
class NotifyTest {
    /**
     * extra is appended raw after timeout, so it must start with a comma.
     */
    private fun notice(type: String, text: String, extra: String = "") =
        """channel socials:notify {"type":"$type","text":"$text","color":2778813,"secondColor":1389922,"timeout":1000$extra}"""

    /**
     * A friend request with two buttons and a chatMessage. The chat line shows Accept as its hover
     * and runs Accept's command.
     */
    private val request = notice(
        "friends_request", "Steve wants to be friends",
        ""","buttons":[{"text":"Accept","color":4885740,"command":"/friend accept Steve"},""" +
            """{"text":"Deny","color":15154507,"command":"/friend deny Steve"}],"chatMessage":"Request from Steve""""
    )

    /**
     * A TEXT line splits into six parts with the text last; limit 6 keeps any spaces in the text.
     */
    private fun TestSession.texts() = screen().filter { it.startsWith("TEXT ") }.map { it.split(" ", limit = 6)[5] }

    /** The chat opened on the notifications section: its cards' texts (no counters), and the bell's badge. */
    private fun TestSession.section(): Pair<List<String>, String> {
        exec("chat")
        clickTexture("notify")
        exec("wait 0.3")
        val lines = screen()
        // The badge is the draw right after the bell texture, and its last word is the count.
        val badge = lines[lines.indexOfFirst { it.endsWith("socials:notify") } + 1].substringAfterLast(' ')
        // Plain numbers are dropped so that counters do not mix with the card texts.
        return lines.filter { it.startsWith("TEXT ") }.map { it.split(" ", limit = 6)[5] }.filter { it.toIntOrNull() == null } to badge
    }

    @Test
    fun `a server notice slides in at the top right, prints its chat line and moves to the section`() {
        val t = TestSession()
        val out = t.exec("tick", request)
        assertTrue("CHAT Request from Steve [hover Accept] [run /friend accept Steve]" in out)
        t.exec("tick")
        val card = t.screen().first { it.endsWith("Steve wants to be friends") }.split(" ")
        // Just after arriving, the card's x is still past 760 as it slides in. After 0.5 s it
        // rests at 767.
        assertTrue(card[1].toDouble() > 760, "slides in from the right: $card")
        t.exec("wait 0.5")
        assertEquals("767", t.screen().first { it.endsWith("Steve wants to be friends") }.split(" ")[1])
        t.exec("wait 1")
        // With timeout 1000, the toast is off screen after 1.5 s in all. The section then holds
        // it, and the badge shows 1.
        assertFalse("Steve wants to be friends" in t.texts(), "gone from the screen when the bar runs out")
        val (texts, badge) = t.section()
        assertTrue(texts.containsAll(listOf("Steve wants to be friends", "Accept", "Deny")), "$texts")
        assertEquals("1", badge)
    }

    @Test
    fun `muted types and muted chats go straight to the section with no toast or chat line`() {
        // Three types are off and chat c2 is muted, while the global switch stays on.
        val t = TestSession(
            """{"notifyFriendRequests":false,"notifyStreams":false,"notifyFriendJoin":false,""" +
                """"chatSettings":{"individualNotification":{"c2":false},"globalNotification":true}}"""
        )
        val out = t.exec(
            "tick", request, notice("streams", "Live"), notice("friend_join", "Joined"),
            notice("chat_messenger_notify", "Muted", ""","openChatId":"c2""""),
            notice("chat_messenger_notify", "Loud", ""","openChatId":"c1""""), "wait 0.4"
        )
        // No notice prints a chat line: the muted ones are silenced, and the messenger notice from
        // c1 has none.
        assertFalse(out.any { it.startsWith("CHAT") }, "$out")
        // Only Loud, from the unmuted chat c1, is shown as a toast. The four muted notices go to
        // the section.
        assertEquals(listOf("Loud"), t.texts())
        val (texts, badge) = t.section()
        assertTrue(texts.containsAll(listOf("Steve wants to be friends", "Live", "Joined", "Muted")), "$texts")
        assertEquals("4", badge)
    }

    @Test
    fun `a sixth toast moves the oldest into the section`() {
        val t = TestSession()
        // Six toasts with long timeouts. Five stay on screen, T2 to T6, and the oldest, T1, goes
        // to the section.
        t.exec("tick", *(1..6).map { notice("streams", "T$it", ""","timeout":9000""") }.toTypedArray(), "tick")
        assertEquals((2..6).map { "T$it" }, t.texts())
        val (texts, badge) = t.section()
        assertTrue("T1" in texts && "1" == badge, "$texts $badge")
    }

    @Test
    fun `friend notices are never shown and messenger notices sound only when sound is on`() {
        var t = TestSession()
        val sound = "SOUND https://storage.example/socials/sound/notification.ogg 1.0 1.0"
        val out = t.exec("tick", notice("friend", "Hidden"), notice("chat_messenger_notify", "Hi", ""","openChatId":"c1""""), "wait 0.4")
        // The friend notice draws nothing. The messenger notice plays the notification sound once
        // and shows its toast.
        assertEquals(listOf(sound), out.filter { it.startsWith("SOUND") })
        assertEquals(listOf("Hi"), t.texts())
        t = TestSession("""{"notifySound":false}""")
        // With notifySound false, the same notice is silent.
        assertFalse(t.exec("tick", notice("chat_messenger_notify", "Hi", ""","openChatId":"c1"""")).any { it.startsWith("SOUND") })
    }

    @Test
    fun `a toast's button sends its command and takes the toast away`() {
        val t = TestSession()
        t.exec("tick", request, "wait 0.4")
        assertTrue("SEND /friend accept Steve" in t.exec("clicktext Accept"))
        t.exec("wait 1.5")
        assertFalse("Steve wants to be friends" in t.texts())
        // A toast closed by its button is not added to the section, unlike one that runs out, so
        // the badge shows 0.
        assertEquals("0", t.section().second, "not moved into the section")
    }

    @Test
    fun `dev notify shows the sample toast and sends nothing`() {
        val t = TestSession()
        val out = t.exec("tick", "say /dev notify", "wait 0.4")
        assertFalse(out.any { it.startsWith("SEND") }, "$out")
        // The sample toast is drawn locally, with "hello" twice and two buttons, and no command is
        // sent.
        assertEquals(listOf("hello", "hello", "Принять \uE0EB", "Отмена \uE0EC"), t.texts())
    }

    @Test
    fun `the section keeps one copy per type and text or per chat, and a chat notice opens the messenger`() {
        val t = TestSession()
        val chat = ""","openChatId":"c1""""
        t.exec(
            "tick", notice("streams", "S"), notice("streams", "S"), notice("streams", "Other"),
            notice("chat_messenger_notify", "First", chat), "wait 1.5",
            notice("chat_messenger_notify", "Second", chat), "wait 1.5"
        )
        val (texts, badge) = t.section()
        // The repeated S is kept once, and Second replaces First from the same chat c1, leaving
        // three entries, newest first.
        assertEquals(listOf("Second", "Other", "S"), texts)
        assertEquals("3", badge)
        // Clicking the chat notice opens the messenger, which switches to the main menu screen.
        assertTrue("SCREEN MainMenu" in t.exec("clicktext Second"))
    }
}
