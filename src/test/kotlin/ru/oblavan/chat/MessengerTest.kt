/*
 * Exercises the messenger through the runner: the beta gate on the chat button, unread badges,
 * message rows, sending, personal-chat bars, group settings for a creator and for a plain member,
 * and gift cards. Chats arrive as JSON on mss:chats and messages on mss:messages, built by the
 * helpers below. Tests check the commands sent (printed lines containing mss) and the TEXT and
 * HEAD draws of the last frame. Access depends on the friend list: beta() first sends the player's
 * own SELF entry with a firstPrefix, and only then the chats.
 */
package ru.oblavan.chat

import clientstub.Frame
import clientstub.Session
import java.nio.file.Files
import java.time.OffsetDateTime
import java.time.ZoneId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ru.oblavan.TestSession
import ru.oblavan.friends
import ru.oblavan.uuid

class MessengerTest {
    /**
     * This is the session's own uuid. Chats list it as a member, and group() makes it the creator
     * by default.
     */
    private val me = Session.DEFAULT_UUID.toString()
    /**
     * These glyph texts are clicked with clicktext like labels. In the tests, edit starts
     * renaming, crown opens the member list and kick removes a member.
     */
    private val edit = "\ue0cb"
    private val crown = "\ue3eb"
    private val kick = "\ue415"

    private fun member(id: String, nick: String) = """{"uuid":"$id","username":"$nick"}"""
    /**
     * A group g1 titled Клан with icon 1:4, whose members are the player and Bob (uuid 2). creator
     * decides which settings actions appear: delete for the creator, Покинуть for others.
     */
    private fun group(creator: String = me) =
        """{"id":"g1","type":"GROUP","title":"Клан","icon":"1:4","creatorId":"$creator","members":[${member(me, "Player")},${member(uuid(2), "Bob")}]}"""
    /**
     * more is spliced in raw after the type, so it must start with a comma, e.g.
     * ,"blackList":true.
     */
    private fun personal(id: String, n: Int, nick: String, more: String = "") =
        """{"id":"$id","type":"PERSONAL"$more,"members":[${member(me, "Player")},${member(uuid(n), nick)}]}"""
    /**
     * Every message is from Bob to g1 at one fixed instant. text is inserted unescaped, so it must
     * not contain quotes.
     */
    private fun msg(text: String) = """{"chatId":"g1","text":"$text","senderId":"${uuid(2)}","createdOn":"2024-02-14T12:30:00Z"}"""

    /** A player in the beta (own entry with a firstPrefix) and friends, who has these chats. */
    private fun beta(vararg chats: String, friends: List<String> = listOf()): TestSession {
        val s = TestSession()
        // The own entry and any friends go in one friends:list payload, own entry first.
        s.friends("""{"uuid":"$me","relation":"SELF","name":"Player","firstPrefix":"Admin"}""", *friends.toTypedArray())
        s.exec("channel mss:chats [${chats.joinToString(",")}]")
        return s
    }

    /**
     * Opens the chat and then the messenger button, then clicks each given label in turn, waiting
     * half a second after each.
     */
    private fun TestSession.openMessenger(vararg chat: String) {
        exec("chat")
        clickTexture("chat")
        chat.forEach { exec("clicktext $it", "wait 0.5") }
    }

    /**
     * Returns the first TEXT draw with exactly this text. It throws if there is none.
     */
    private fun TestSession.text(t: String) = client.lastFrame().draws.first { it.kind == Frame.Kind.TEXT && it.text == t }

    /**
     * True when some TEXT line ends with a space followed by t, so t must be the end of the drawn
     * text.
     */
    private fun List<String>.shows(t: String) = any { it.startsWith("TEXT") && it.endsWith(" $t") }

    @Test
    fun `outside the beta the chat button prints the ZBT line and opens nothing`() {
        val s = TestSession()
        s.exec("chat")
        s.clickTexture("chat")
        // Without the SELF entry, the button prints the ZBT chat line and the main menu screen is
        // never opened.
        assertTrue(s.out.any { it.startsWith("CHAT") && "ЗБТ чатов" in it })
        assertFalse(s.out.any { it == "SCREEN MainMenu" })
    }

    @Test
    fun `messages - badge, chat list, rows with tooltip and copy menu, badge drops once read, a message after Esc is unread`() {
        val s = beta(group())
        // Four messages of different kinds: a gift card, an icon reward, a system text in which
        // %n% stands for a space (drawn as "Bob вошёл"), and plain text.
        s.exec("channel mss:messages [${msg("%REWARD%P13N:x;Набор")},${msg("%REWARD%ICON:2:3")},${msg("%g1%TEXT:Bob%n%вошёл")},${msg("Привет всем, кто сегодня в клане и на связи")}]")
        s.exec("chat", "tick")
        // All four are unread, so the chat button's badge shows 4.
        assertTrue(s.screen().shows("4"))
        s.openMessenger()
        // Opening the messenger switches to the main menu screen, and with no chat selected it
        // asks for one.
        assertTrue(s.out.contains("SCREEN MainMenu"))
        assertTrue(s.screen().shows("Выберите чат"))
        s.exec("clicktext Клан", "wait 0.3")
        val time = OffsetDateTime.parse("2024-02-14T12:30:00Z").atZoneSameInstant(ZoneId.systemDefault())
        // The expected time is the message instant in the system zone as HH:mm, so the test holds
        // in any time zone.
        val mini = "%02d:%02d".format(time.hour, time.minute)
        val screen = s.screen()
        listOf("Посмотреть подарок", "♦", "Bob вошёл", "Bob", mini, "на связи").forEach { assertTrue(screen.shows(it), it) }
        assertTrue(screen.any { it.startsWith("HEAD") && it.endsWith(uuid(2)) })
        val t = s.text(mini)
        s.exec("move ${t.x + 3} ${t.y + 3}", "tick")
        // Hovering over the time for a tick shows a tooltip with the full date and seconds.
        assertTrue(s.screen().any { it.endsWith("2024 г. $mini:00") })
        s.exec("clicktext Привет right", "clicktext Копировать ник", "clicktext Привет right", "clicktext Копировать текст")
        // The right-click menu's two entries copy the sender's nick and the full message text, in
        // that order.
        assertEquals(listOf("CLIPBOARD Bob", "CLIPBOARD Привет всем, кто сегодня в клане и на связи"), s.out.filter { it.startsWith("CLIPBOARD") })
        s.exec("key ESCAPE", "chat", "tick")
        // Viewing Клан marked all four messages read, so the badge is gone after Esc.
        assertFalse(s.screen().shows("4"))
        // Esc hid the messenger with Клан selected: a new message there is no longer read at once.
        s.exec("channel mss:messages [${msg("Ещё")}]", "tick")
        // The badge now counts just the new message.
        assertTrue(s.screen().shows("1"))
    }

    @Test
    fun `enter sends the typed message to the open chat, an empty input sends nothing`() {
        val s = beta(group())
        s.openMessenger("Клан")
        s.exec("clicktext Сообщение", "key RETURN", "type Всем привет", "key RETURN")
        // Enter on the empty input sends nothing. The typed text goes out after NOTIFY_SEND;g1
        // with its space kept, unlike the rename below, which sends %n%.
        assertEquals(listOf("SEND /!mss-send NOTIFY_SEND;g1 Всем привет"), s.out.filter { "mss" in it })
    }

    @Test
    fun `personal chats show the no-friend, black list and closed messages bars`() {
        val s = beta(personal("p1", 3, "Carol"), personal("p2", 4, "Dave", ""","blackList":true"""),
            personal("p3", 5, "Eve", ""","closedMessages":true"""))
        s.openMessenger("Carol")
        // Carol is not a friend, so her chat shows the bar. Добавить sends the add command, and
        // the bar is hidden.
        assertTrue(s.screen().shows("Игрока нет в списке друзей"))
        assertTrue(s.exec("clicktext Добавить", "wait 0.5").contains("SEND /friend add Carol"))
        assertFalse(s.screen().shows("Игрока нет в списке друзей"))
        s.exec("clicktext Dave", "wait 0.5")
        // The blackList and closedMessages flags each give their own bar.
        assertTrue(s.screen().shows("Игрок добавил вас в черный список"))
        s.exec("clicktext Eve", "wait 0.5")
        assertTrue(s.screen().shows("У данного игрока закрыты личные сообщения"))
    }

    @Test
    fun `group settings as creator - rename, icon, notify switch, members, kick, add, delete`() {
        // Friends with uuids 2, 6 and 7. Bob (uuid 2) is already in g1, and the later steps add F6
        // and F7.
        val s = beta(group(), friends = listOf(2, 6, 7).map { """{"uuid":"${uuid(it)}","relation":"FRIEND","name":"F$it"}""" })
        s.openMessenger("Клан", "Настройки")
        s.exec("clicktext $edit", "wait 0.3", "clicktext $edit", "key LCONTROL+BACK", "clicktext Сохранить", "wait 0.9")
        // Saving after Ctrl+Backspace in the name field sends no rename.
        assertTrue(s.out.none { "mss-rename" in it })
        val head = s.text("Иконка беседы")
        // The second colour tile: the colour column is 41 wide, 7 from the panel's right edge.
        val colourX = head.x + head.w / 2 + 77 - 48 + 23 + 9
        // Types the new name, picks the ♣ shape and clicks the colour tile. After these picks the
        // icon command below carries 3:1.
        s.exec("clicktext $edit", "type Новое имя", "clicktext ♣", "click $colourX ${head.y - 7 + 33}", "clicktext Сохранить")
        s.exec("clicktext Уведомления", "wait 0.3")
        // The notification switch saves g1 as false in the settings file.
        assertTrue(Files.readString(TestSession.SETTINGS).contains(""""g1":false"""))
        s.exec("clicktext $crown", "wait 0.3", "clicktext Поиск по беседе", "type bo", "wait 0.3")
        // Searching members for "bo" hides the player's own row, leaving Bob for the kick.
        assertFalse(s.screen().shows("Player"))
        s.exec("clicktext $kick", "clicktext Да, хочу кикнуть", "wait 0.3")
        s.exec("clicktext $crown", "wait 0.3", "clicktext Добавить", "wait 0.3")
        // The add list shows F6 once.
        assertEquals(1, s.screen().count { it.startsWith("TEXT") && it.endsWith(" F6") })
        // Both picks are sent together in one command, as a comma-separated uuid list.
        s.exec("clicktext F6", "clicktext F7", "clicktext Добавить")
        s.exec("clicktext Удалить", "clicktext Да, хочу удалить", "wait 0.3")
        // Deleting shows a five-digit code. The test reads it from the screen and types it in to
        // confirm.
        val code = s.screen().map { it.substringAfterLast(' ') }.first { Regex("\\d{5}").matches(it) }
        s.exec("clicktext Код", "type $code", "clicktext Удалить")
        // The commands must appear in this order, and the rename sends the space in "Новое имя" as
        // %n%.
        assertEquals(listOf(
            "SEND /!mss-rename-group NOTIFY_RENAME g1 Новое%n%имя",
            "SEND /!mss-change-group-icon NOTIFY_CHANGE_ICON g1 3:1",
            "SEND /@mss-kick-group-member NOTIFY_KICK g1 ${uuid(2)}",
            "SEND /@mss-add-group-members NOTIFY_ADD_GROUP g1 ${uuid(6)},${uuid(7)}",
            "SEND /!mss-delete-group NOTIFY_DELETE g1 $me"), s.out.filter { "mss" in it })
    }

    @Test
    fun `a member who is not the creator leaves with the notice and the kick`() {
        val s = beta(group(uuid(2)))
        s.openMessenger("Клан", "Настройки")
        // With Bob as creator the player gets Покинуть. Leaving first posts a system text to g1
        // and then kicks the player's own uuid.
        s.exec("clicktext Покинуть", "clicktext Да, хочу покинуть", "wait 0.5")
        assertEquals(listOf(
            "SEND /!mss-send NOTIFY_SEND;g1 %g1%TEXT:Player покинул(а) беседу",
            "SEND /@mss-kick-group-member NOTIFY_KICK g1 $me"), s.out.filter { "mss" in it })
    }

    @Test
    fun `a gift card opens the gift view and its back control closes it`() {
        val s = beta(group())
        s.exec("channel mss:messages [${msg("%REWARD%P13N:x;Зимний набор")}]")
        s.openMessenger("Клан", "Посмотреть подарок")
        // The card's title is shown in the gift view, and Назад removes it from the screen.
        assertTrue(s.screen().shows("Зимний набор"))
        s.exec("clicktext Назад", "wait 0.3")
        assertFalse(s.screen().shows("Зимний набор"))
    }
}
