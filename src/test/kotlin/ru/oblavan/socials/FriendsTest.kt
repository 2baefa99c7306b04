/*
 * Drives the friends section of the chat overlay through TestSession. Each test feeds friends:list
 * payloads built by entry, opens the section and reads the last frame. Order checks go through
 * heads, which lists the friend rows first and the header's own head last, so every expected list
 * ends with "Player". Menu checks click a row's name and then an item's text, and look for the
 * lines the runner prints: CHATINPUT, SEND, CLIPBOARD, URL or SCREEN.
 */
package ru.oblavan.socials

import clientstub.Frame
import clientstub.Session
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.TestSession
import ru.oblavan.friends
import ru.oblavan.heads
import ru.oblavan.openFriends
import ru.oblavan.uuid

class FriendsTest {
    /**
     * uuid(n) pads n into the UUID's last group, so n identifies the friend. more is spliced in
     * raw after the name and must start with a comma. For example, entry(4, "Sub", "",
     * "SUBSCRIBER") gives a row with relation SUBSCRIBER and no other fields.
     */
    private fun entry(n: Int, name: String, more: String = "", relation: String = "FRIEND") =
        """{"uuid":"${uuid(n)}","relation":"$relation","name":"$name"$more}"""

    /**
     * Each text must end some screen line. A leading space, as in " VIP", makes the text start a
     * word, so a longer word that ends the same way does not match.
     */
    private fun assertShown(screen: List<String>, vararg texts: String) =
        texts.forEach { t -> assertTrue(screen.any { it.endsWith(t) }, t) }

    @Test
    fun `friends list - the tab's rows in sorted order with status and badges, own entry in the header`() {
        val s = TestSession()
        s.exec("chat")
        s.clickTexture("chat")
        // Clicking the chat texture for the first time prints a line containing ЗБТ. The end of
        // this test checks that a second click does not print it again.
        assertTrue(s.out.any { "ЗБТ" in it })
        // The Away entry's lastSeenOnline of 7 200 000 ms is two hours. The SELF entry uses the
        // session's default UUID, so it becomes the header rather than a row.
        s.friends(
            entry(1, "Afk", ""","status":"AFK""""),
            entry(2, "Online", ""","status":"ONLINE","realm":"§aSkyWars-3","secondPrefix":"§eVIP""""),
            entry(3, "Away", ""","status":"OFFLINE","lastSeenOnline":7200000"""),
            entry(4, "Sub", ""","status":"ONLINE"""", "SUBSCRIBER"),
            """{"uuid":"${Session.DEFAULT_UUID}","relation":"SELF","name":"Player","realm":"Lobby-1","firstPrefix":"§cАдмин"}""")
        s.openFriends()
        val screen = s.screen()
        // Sub is missing from this tab because its relation is SUBSCRIBER, and Player is the
        // header. The three friends come out as Away, Online, Afk.
        assertEquals(listOf("Away", "Online", "Afk", "Player"), heads(screen))
        // The § codes in realm and prefixes are not part of the expected texts. " 3 друга" counts
        // only the three FRIEND entries.
        assertShown(screen, "Оффлайн 2 часа", " SkyWars-3", " Лимбо", " VIP", " 3 друга", " Админ", " Lobby-1")
        // The subscriptions tab needs a tick before its rows are drawn.
        s.exec("clicktext Подписки", "tick")
        assertEquals(listOf("Sub", "Player"), heads(s.screen()))
        // Clearing the output first means the check below sees only what the second click prints.
        s.client.out().clear()
        s.clickTexture("chat")
        assertTrue(s.out.none { "ЗБТ" in it })
    }

    @Test
    fun `friends list merge - null fields keep earlier values, NaN keeps the name, NONE removes the row`() {
        val s = TestSession()
        s.friends(entry(1, "Alice", ""","status":"ONLINE","realm":"Lobby-1""""), entry(2, "Bob"))
        s.openFriends()
        // The second payload sends Alice with the name NaN and no status or realm, and marks Bob
        // with relation NONE.
        s.friends(entry(1, "NaN"), entry(2, "Bob", relation = "NONE"))
        s.exec("tick")
        val screen = s.screen()
        assertEquals(listOf("Alice", "Player"), heads(screen))
        // Alice keeps her realm. The counter drops to the singular form " 1 друг".
        assertShown(screen, " Lobby-1", " 1 друг")
    }

    @Test
    fun `counter and offline times take the Russian plural form`() {
        val s = TestSession()
        // In order, these are 5 minutes, 1 hour, 2 hours, 1 day and 5 days in milliseconds.
        val ago = listOf(300_000L, 3_600_000L, 7_200_000L, 86_400_000L, 5 * 86_400_000L)
        s.friends(*ago.mapIndexed { i, ms -> entry(i + 1, "F$i", ""","status":"OFFLINE","lastSeenOnline":$ms""") }.toTypedArray())
        s.openFriends()
        assertShown(s.screen(), " 5 друзей", "Оффлайн 5 минут", "Оффлайн 1 час", "Оффлайн 2 часа", "Оффлайн 1 день", "Оффлайн 5 дней")
    }

    @Test
    fun `friend menu - message, party invite for online friends, copy nick or UUID, profile, remove, valentine`() {
        val s = TestSession()
        s.friends(entry(1, "Alice", ""","status":"ONLINE""""), entry(2, "Bob", ""","status":"OFFLINE""""))
        s.openFriends()
        // Clicks the friend's name to open the menu, then the item, and returns the printed lines.
        fun menu(name: String, item: String) = s.exec("clicktext $name", "clicktext $item")
        assertTrue("CHATINPUT /msg Alice " in menu("Alice", "Написать в ЛС"))
        assertTrue(s.client.lastFrame().draws.any { it.kind == Frame.Kind.SHAPE && it.w > 900 && it.argb == 0xFF2A66BD.toInt() })
        assertTrue("SEND /party invite Alice" in menu("Alice", "Пригласить в пати"))
        // Bob is OFFLINE, so his menu has a copy item but no party invite.
        s.exec("clicktext Bob")
        assertTrue(s.screen().let { sc -> sc.any { "Копировать ник" in it } && sc.none { "Пригласить" in it } })
        s.exec("clicktext Bob")
        assertTrue("CLIPBOARD Alice" in menu("Alice", "Копировать ник"))
        // While LSHIFT is held, the copy item reads UUID and copies uuid(1) instead of the nick.
        s.exec("hold LSHIFT")
        assertTrue("CLIPBOARD ${uuid(1)}" in menu("Alice", "Копировать UUID"))
        s.exec("release LSHIFT")
        assertTrue("URL https://statistics.example/profile/Alice" in menu("Alice", "Orbit Feed"))
        // The remove item only asks for confirmation; the remove command is sent once "Да, хочу
        // удалить" is clicked.
        menu("Alice", "Удалить из друзей")
        assertTrue("SEND /friend remove Alice" in s.exec("clicktext Да, хочу удалить", "tick"))
        assertEquals(listOf("Bob", "Player"), heads(s.screen()))
        // The valentine item opens SendValentineGui, and after a tick Bob's nick appears in it.
        assertTrue("SCREEN SendValentineGui" in menu("Bob", "Подарить валент"))
        s.exec("tick")
        assertTrue(s.screen().any { it.endsWith(" Bob") })
    }
}
