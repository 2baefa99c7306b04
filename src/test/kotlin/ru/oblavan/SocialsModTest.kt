/*
 * Drives the loaded mod through TestSession's runner commands and checks what it prints, draws and
 * saves: texture registration and default settings, recovery from partial or unreadable settings
 * files, the friend-list request schedule, the chat overlay's section buttons, the add-friend nick
 * field, the settings switches and the party section. Each test builds a new TestSession, which
 * deletes or rewrites social-settings.json before loading the mod, so no test inherits another's
 * saved settings. Assertions read three things: the printed lines (SEND, SOUND) from exec or
 * s.out, the last frame through screen() or lastFrame(), and the saved file through
 * settingsFile().
 */
package ru.oblavan

import clientstub.Frame
import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.input.MouseWheel
import dev.xdark.clientapi.resource.ResourceLocation
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SocialsModTest {
    /**
     * The exact text the mod writes when it has no settings. Field order and spacing matter,
     * because tests compare the whole file as a string and build variants from it with replace.
     */
    private val defaults = """{"notifyFriendRequests":true,"notifyStreams":true,"notifyFriendJoin":true,""" +
        """"notifyValentine":true,"notifySound":true,"chatSettings":{"individualNotification":{},""" +
        """"globalNotification":true,"miniChatList":false}}"""

    /**
     * Captures everything printed to System.out while block runs. The PrintStream autoflushes into
     * the buffer, and the finally restores the previous stream even when block throws, so later
     * output is not swallowed.
     */
    private fun stdout(block: () -> Unit): String {
        val saved = System.out
        val buffer = ByteArrayOutputStream()
        System.setOut(PrintStream(buffer, true))
        try { block() } finally { System.setOut(saved) }
        return buffer.toString()
    }

    /**
     * Reads the file from the working directory, the same path that TestSession clears and seeds
     * before loading.
     */
    private fun settingsFile() = Files.readString(TestSession.SETTINGS)

    @Test
    fun `load registers every texture and writes the default settings`() {
        // This is lateinit because the session is created inside the stdout lambda but used after
        // it.
        lateinit var s: TestSession
        // With no settings file, loading must not print the read-failure message, so an absent
        // file is not treated as an error.
        assertFalse("Unable to read settings" in stdout { s = TestSession() })
        // There are 17 keys: eight icons plus nine heart skins under heart/. Each must be
        // registered as a 16×16 texture in the socials namespace. The key is passed as the
        // assertion message, so a failure names the missing texture.
        val keys = listOf("chat", "notify", "settings", "friend", "party", "heart", "gift", "spinningGlow") +
            listOf("red", "eco", "gold", "peach", "purple", "staff", "dev", "build", "yt").map { "heart/$it" }
        keys.forEach { assertArrayEquals(intArrayOf(16, 16), s.client.textures[ResourceLocation.of("socials", it)], it) }
        assertEquals(defaults, settingsFile())
    }

    @Test
    fun `settings file - a missing field keeps its default, an unreadable file gives defaults and a message and is kept`() {
        // Only notifySound and the nested miniChatList are given. The rewritten file is the full
        // defaults with just those two values changed, so missing fields, including those nested
        // in chatSettings, take their defaults.
        TestSession("""{"notifySound":false,"chatSettings":{"miniChatList":true}}""")
        assertEquals(defaults.replace("notifySound\":true", "notifySound\":false")
            .replace("miniChatList\":false", "miniChatList\":true"), settingsFile())
        // A file that does not parse prints the message, and the next line checks that it is left
        // on disk unchanged rather than replaced by defaults.
        assertTrue("Unable to read settings" in stdout { TestSession("{broken") })
        assertEquals("{broken", settingsFile())
    }

    @Test
    fun `first tick asks for the friend list, refreshes the friends every 5 s and asks again hourly`() {
        val s = TestSession()
        // Right after loading, exactly one /friend line has been sent.
        assertEquals(listOf("SEND /friend request"), s.out.filter { "/friend" in it })
        // The row's offline text is worked out from lastSeenOnline. At first it reads as under a
        // minute.
        s.exec("""channel friends:list [{"uuid":"${uuid(1)}","relation":"FRIEND","name":"Alice","status":"OFFLINE","lastSeenOnline":59990}]""")
        s.openFriends()
        assertTrue(s.screen().any { it.endsWith("Оффлайн меньше минуты") })
        Thread.sleep(30)
        s.exec("wait 5")
        // After the 5-second refresh the same entry reads one minute, so the text is recomputed
        // from the clock rather than fixed when the list arrived.
        assertTrue(s.screen().any { it.endsWith("Оффлайн 1 минуту") })
        s.exec("wait 3600")
        // After an hour a second request is sent, making two in all.
        assertEquals(2, s.out.count { it == "SEND /friend request" })
    }

    @Test
    fun `chat overlay - shown with the chat, buttons open, close and switch sections, wheel and menu follow`() {
        val s = TestSession()
        s.exec("""channel friends:list [{"uuid":"${uuid(1)}","relation":"FRIEND","name":"Alice","status":"ONLINE"}]""")
        // A friend is known, but nothing is drawn while the chat is closed.
        assertTrue(s.screen().isEmpty())
        s.exec("chat")
        // Opening the chat draws the six section buttons in this order. The filter keeps only
        // socials: textures, so other draws do not affect the result.
        assertEquals(listOf("chat", "notify", "heart", "settings", "friend", "party").map { "socials:$it" },
            s.screen().map { it.substringAfterLast(' ') }.filter { it.startsWith("socials:") })
        s.clickTexture("friend")
        s.exec("wait 0.5")
        assertTrue(s.screen().any { it.endsWith(" Alice") })
        var cancelled = false
        // This listener records whether the wheel event was cancelled when it saw it. It is
        // registered at priority 100 against this test instance.
        Event.bus(MouseWheel::class.java).register(this, { e: MouseWheel -> cancelled = e.isCancelled }, 100)
        // A wheel turn at x 860, over the friends panel, is cancelled. At x 300 the event passes
        // on uncancelled.
        s.exec("move 860 300", "wheel -120")
        assertTrue(cancelled)
        s.exec("move 300 300", "wheel -120")
        assertFalse(cancelled)
        s.clickTexture("party")
        s.exec("wait 0.5")
        // Switching to party replaces the friends list with the party view.
        assertTrue(s.screen().let { sc -> sc.any { "Создать пати" in it } && sc.none { it.endsWith(" Alice") } })
        s.clickTexture("party")
        s.exec("wait 0.5")
        // Clicking the open section's button again closes it.
        assertTrue(s.screen().none { "Создать пати" in it })
        s.clickTexture("friend")
        s.exec("wait 0.5", "clicktext Alice")
        assertTrue(s.screen().any { "Копировать ник" in it })
        s.exec("close", "chat")
        assertTrue(s.screen().none { "Копировать ник" in it })
        s.exec("clicktext Alice")
        // Clicking a friend opens its menu. Closing and reopening the chat hides the menu, and it
        // can be opened again afterwards.
        assertTrue(s.screen().any { "Копировать ник" in it })
    }

    @Test
    fun `add friend - the nick field takes allowed symbols up to 16 and sends on Enter or the button`() {
        val s = TestSession()
        s.openFriends()
        // "hi" is typed before the field has focus. Inside the field, "!" is dropped, so only
        // allowed symbols reach the command.
        s.exec("type hi", "clicktext Ник игрока", "type Bob!_99")
        // Enter stays with the field: the chat's draft is not sent and the chat stays open.
        assertEquals(listOf("SEND /friend add Bob_99"), s.exec("key RETURN"))
        s.exec("chat", "tick")
        assertTrue(s.screen().any { it.endsWith(" Ник игрока") })
        // After the chat is reopened the field shows its placeholder again, and the send glyph
        // with an empty field sends nothing.
        assertTrue(s.exec("clicktext \uE3F9").none { "/friend add" in it })
        // 17 letters are typed and the field keeps 16, as the send below shows.
        s.exec("clicktext Ник игрока", "type abcdefghijklmnopq", "wait 0.2")
        // The field's outline flashes red.
        assertTrue(s.client.lastFrame().draws.any {
            // The check looks for a shape whose ARGB has red above 200 and both green and blue
            // below 100.
            it.kind == Frame.Kind.SHAPE && it.argb shr 16 and 255 > 200 && it.argb shr 8 and 255 < 100 && it.argb and 255 < 100
        })
        assertTrue("SEND /friend add abcdefghijklmnop" in s.exec("clicktext \uE3F9"))
        // A held key repeats until another key is pressed.
        s.exec("tick", "clicktext Ник игрока", "hold A", "wait 1", "key B", "wait 0.3", "release A")
        // Holding A repeats it during the wait until B is pressed, so the nick is one or more a's
        // followed by b.
        assertTrue(s.exec("key RETURN").single().matches(Regex("SEND /friend add a+b")))
    }

    @Test
    fun `settings section - groups expand and collapse, each switch flips, saves at once and clicks`() {
        val s = TestSession()
        s.exec("chat")
        s.clickTexture("settings")
        // Both group headers are clicked before the switches. Clicking them again at the end must
        // hide the switch labels.
        s.exec("wait 0.5", "clicktext Уведомления", "clicktext Мессенджер")
        val switches = listOf("Заявки в друзья" to "notifyFriendRequests", "Вход друга" to "notifyFriendJoin",
            "Начало стрима" to "notifyStreams", "Валентинки" to "notifyValentine", "Звук уведомлений" to "notifySound",
            "Уведомления о сообщениях" to "globalNotification")
        // Every switch starts true. Each click plays the click sound and writes false to the file
        // at once, without any other save step.
        for ((label, field) in switches) {
            assertTrue("SOUND sounds/random/click.ogg 0.2 1.2" in s.exec("clicktext $label", "wait 0.2"), label)
            assertTrue("\"$field\":false" in settingsFile(), field)
        }
        s.exec("clicktext Вход друга")
        // A second click on the same switch writes true again.
        assertTrue("\"notifyFriendJoin\":true" in settingsFile())
        s.exec("clicktext Уведомления", "clicktext Мессенджер")
        assertTrue(s.screen().none { "Вход друга" in it || "о сообщениях" in it })
    }

    @Test
    fun `party section - create sends the command, the type drop-down opens, takes a choice and closes`() {
        val s = TestSession()
        s.exec("chat")
        s.clickTexture("party")
        s.exec("wait 0.5")
        // Creating a party sends its command at once.
        assertTrue("SEND /party create" in s.exec("clicktext Создать пати"))
        s.exec("clicktext Открытый")
        // Clicking the current type opens the drop-down with the other options.
        assertTrue(s.screen().any { "По приглашению" in it })
        s.exec("clicktext Закрытый", "wait 0.5")
        // Picking Закрытый closes the list and shows it as the chosen type.
        assertTrue(s.screen().let { sc -> sc.none { "По приглашению" in it } && sc.any { it.endsWith(" Закрытый") } })
    }
}
