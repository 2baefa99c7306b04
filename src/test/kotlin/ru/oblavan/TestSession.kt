package ru.oblavan

import clientstub.Frame
import clientstub.Session
import java.nio.file.Files
import java.nio.file.Path

/**
 * The stand-in client with the mod loaded from target/classes, as the runner loads it. The
 * working directory's social-settings.json starts as [settings], or absent when that is null.
 */
class TestSession(settings: String? = null, donate: String? = null) {
    val client = Session(null, null, donate)

    init {
        Files.deleteIfExists(SETTINGS)
        if (settings != null) Files.writeString(SETTINGS, settings)
        client.loadModFrom(Path.of(System.getProperty("basedir"), "target", "classes"))
    }

    /** Runs runner commands and returns the lines they printed. */
    fun exec(vararg lines: String): List<String> = lines.flatMap { client.exec(it) }

    val out: List<String> get() = client.out()

    /** The last frame as the runner's `screen` prints it, END left out. */
    fun screen() = exec("screen").dropLast(1)

    /** Clicks the centre of the last frame's texture socials:<key>, e.g. a section button. */
    fun clickTexture(key: String) {
        val d = client.lastFrame().draws.last { it.kind == Frame.Kind.TEXTURE && it.text == "socials:$key" }
        exec("click ${d.x + d.w / 2} ${d.y + d.h / 2}")
    }

    companion object {
        val SETTINGS: Path = Path.of("social-settings.json")
    }
}

fun uuid(n: Int) = "00000000-0000-0000-0000-%012d".format(n)

fun TestSession.friends(vararg entries: String) = exec("channel friends:list [${entries.joinToString(",")}]")

/** Opens the chat and the friends section. */
fun TestSession.openFriends() {
    exec("chat")
    clickTexture("friend")
    exec("wait 0.5")
}

/** The names of the player heads on screen: the friend rows in order, then the header's own head. */
fun heads(screen: List<String>) = screen.filter { it.startsWith("HEAD") }.map { it.substringAfterLast(' ') }

/** The texts of the last frame, in draw order. */
fun TestSession.texts() = screen().filter { it.startsWith("TEXT ") }.map { it.split(" ", limit = 6)[5] }
