/*
 * Implements a single-line text input drawn as a carved rectangle. Keystrokes arrive from the
 * owning gui's typed-key callback or from the global KeyPress bus, and keyPress dispatches them to
 * edit content, the caret and the selection. The caret and the selection anchor are both stored as
 * character counts from the end of content, so every edit converts them to start-based indices
 * with length minus the count. Arrow, backspace and character keys repeat while held, through
 * UIEngine.schedule callbacks guarded by per-key tokens. Each frame an afterRender hook syncs the
 * caret, hint and shown text, while the content and contentSelect setters recompute scroll and
 * highlight geometry.
 */
package ru.oblavan.uiengine.element

import dev.xdark.clientapi.event.Event
import dev.xdark.clientapi.event.input.KeyPress
import dev.xdark.clientapi.event.input.MousePress
import org.lwjgl.input.Keyboard
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.eventloop.thenAnimate
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.TOP
import ru.oblavan.uiengine.utility.V3
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

/**
 * A left click on the element turns typing on. A left click elsewhere, Enter with a handler set,
 * or resetContent turns it off, and every key handler returns early while it is false.
 */
class InputElement(val gui: ContextGui? = null) : CarvedRectangle() {

    /**
     * Enter calls this only when it is non-null, and switches typing off first.
     */
    var enterPress: (() -> Unit)? = null

    /**
     * Each character is checked in lowercase, so an uppercase letter passes when its lowercase
     * form is listed.
     */
    var allowSymbols =
        "qwertyuiopasdfghjklzxcvbnmйцукенгшщзхъфывапролджэячсмитьбюё0123456789_- `~!№%?*()/|,.><?}{][:;'?+=\"@#\$^*&"
    /**
     * Upper bound on content length; typing or pasting past it plays failAnimation instead of
     * inserting.
     */
    var maxSymbol = 16
    /**
     * Extra width subtracted from the visible text area, both in updateOffset and in the mask
     * size.
     */
    var offsetSymbol = 0.0
    var colorSelect = Color(42, 102, 189)
        set(value) {
            field = value
            contentTextSelect.color = value
        }
    /**
     * Selection anchor, stored like cursorDrop as a distance from the end; the selected range lies
     * between the two converted indices.
     */
    var startTextSelect = 0
    /**
     * Caret position as characters counted from the end of content, so 0 means after the last
     * character; with "hello" and cursorDrop 2 the caret sits at index 3.
     */
    var cursorDrop = 0
    /**
     * True while the caret is at the end and drawn as an underscore; updateOffset then reserves 6
     * pixels instead of 1.
     */
    private var cursorEmpty = false
    /**
     * A non-empty value registers this input in UIEngine.tabInputList under that key; assigning an
     * empty string removes the previous key.
     */
    var tabComplete: String = ""
        set(value) {
            if (value.isNotEmpty()) {
                UIEngine.tabInputList[value] = this
            } else UIEngine.tabInputList.remove(field)
            field = value
        }
    /**
     * Candidates cycled by Tab; tabSelecting is the index of the one shown in hintText.
     */
    var tabCompleting: List<String> = listOf()
    var tabSelecting = 0
    var activePaste = false
    var typing = false
    private var contentText: TextElement
    private var contentTextSelect: RectangleElement
    val cursor: RectangleElement
    val progressBar: RectangleElement
    /**
     * Maps the most recently pressed character to its repeat token; after each fresh press it
     * holds at most one entry.
     */
    private var lastKeys = mutableMapOf<String, String>()
    /**
     * Last content handled by tabComplete, so unchanged text is not sent again.
     */
    private var oldContent = ""
    /**
     * Blocks overlapping failAnimation runs until the 0.8 second schedule clears it.
     */
    private var lockFail = false
    var hintText: TextElement
    /**
     * Each assignment rescrolls the text so the caret stays visible.
     */
    var content: String = ""
        set(value) {
            field = value
            updateOffset()
        }
    /**
     * Assigning the selected substring moves and resizes the highlight rectangle.
     */
    var contentSelect: String = ""
        set(value) {
            field = value
            updateSelectOffset(value)
        }

    var hint = "Введите данные"
        set(value) {
            hintText.content = value
            field = value
        }

    fun registerOnKeyTyped() = gui?.onKeyTyped { c, key ->
        keyPress(key, c.toString())
    }

    /**
     * Backspace and the arrows are handled before the whitelist test. Tab is handled only while
     * completion is active; otherwise it falls through to the later branches. Shift is judged from
     * the pressed key itself, while Ctrl is read from the live keyboard state.
     */
    private fun keyPress(key: Int, keyName: String) {
        if (!typing) return
        val clipboard = UIEngine.clientApi.clipboard()
        val pressCtrl = Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)
        val pressShift = key == Keyboard.KEY_LSHIFT || key == Keyboard.KEY_RSHIFT
        if (key == Keyboard.KEY_BACK) {
            back()
            return
        }
        if (key == Keyboard.KEY_LEFT) {
            cursorLeft()
            return
        }
        if (key == Keyboard.KEY_RIGHT) {
            cursorRight()
            return
        }
        // Needs a completion key and a suggestion in hintText rather than the hint. The first
        // press copies the suggestion into content, and later presses cycle through the
        // candidates.
        if (key == Keyboard.KEY_TAB && tabComplete.isNotEmpty() && hintText.content != hint) {
            if (content != hintText.content) {
                content = hintText.content
                return
            }
            val tabMax = tabCompleting.size
            if (tabMax > 1) {
                // Wraps to the first candidate: with three candidates the index runs 0, 1, 2, 0.
                tabSelecting++
                if (tabSelecting >= tabMax) {
                    tabSelecting = 0
                }
                hintText.content = tabCompleting[tabSelecting]
                content = hintText.content
                return
            }
        } else if (allowSymbols.contains(keyName.lowercase())) {
            keyPressing(key, keyName)
            return
        } else if (pressShift && contentSelect.isEmpty()) {
            startTextSelect = cursorDrop
            return
        } else if (pressCtrl && key == Keyboard.KEY_C && contentSelect.isNotEmpty()) {
            clipboard.setContent(contentSelect)
            replaceTextContent(false)
            return
        } else if (pressCtrl && key == Keyboard.KEY_X && contentSelect.isNotEmpty()) {
            clipboard.setContent(contentSelect)
            replaceTextContent()
            return
        } else if (pressCtrl && key == Keyboard.KEY_A && content.isNotEmpty()) {
            cursorDrop = 0
            startTextSelect = content.length
            contentSelect = content
            return
        } else if (key == Keyboard.KEY_RETURN || key == Keyboard.KEY_NUMPADENTER) {
            if (enterPress != null) {
                typing = false
                enterPress?.invoke()
            }
        }
    }

    /**
     * Sends a completion request as a chat command only when content changed since the last call.
     * Clearing the field instead resets the candidates and restores the hint without sending.
     */
    fun tabComplete() {
        if (tabComplete.isNotEmpty()) {
            val newContent = content
            if (oldContent != newContent) {
                oldContent = newContent
                if (newContent.isEmpty()) {
                    tabSelecting = 0
                    tabCompleting = listOf()
                    hintText.content = hint
                    return
                }
                UIEngine.clientApi.chat().sendChatMessage("/tbc $tabComplete $newContent")
            }
        }
    }

    /**
     * Converts caret and anchor to start-based indices and removes the text between them. With
     * "abcdef", cursorDrop 4 (index 2) and startTextSelect 1 (index 5), it removes "cde" and gives
     * "abf". The caret was left of the anchor, so cursorDrop falls by 3 to 1 and stays at index 2.
     */
    fun replaceTextContent(replace: Boolean = true) {
        if (replace) {
            val length = content.length
            val drop = max(0, length - cursorDrop)
            val startText = max(0, length - startTextSelect)
            val startSubstring = min(drop, startText)
            val endSubstring = max(drop, startText)
            val firstContent = content.substring(0, startSubstring)
            val lastContent = content.substring(endSubstring, length)
            content = firstContent + lastContent
            if (drop < startText) {
                cursorDrop -= contentSelect.length
            }
        }
        // The selection is cleared even when only copying.
        startTextSelect = 0
        contentSelect = ""
        if (content.isEmpty() && replace) {
            cursorDrop = 0
        }
    }

    /**
     * Inserts a string at the caret after deleting any selection. Characters outside allowSymbols
     * are dropped, and runs of whitespace collapse to one space.
     */
    fun addTextContent(addContent: String) {
        if (contentSelect.isNotEmpty()) {
            replaceTextContent()
        }
        var filtered = ""
        for (c in addContent.toCharArray()) {
            if (allowSymbols.contains(c.toString().lowercase())) {
                filtered += c
            }
        }
        filtered = filtered.trim().replace("\\s+".toRegex(), " ")
        val lengthSet = filtered.length
        val length = content.length
        // The whole paste is rejected, not cut short, when the result would exceed maxSymbol.
        if (length + lengthSet > maxSymbol) return failAnimation()
        val dropped = max(0, length - cursorDrop)
        val firstContent = content.substring(0, dropped)
        val lastContent = content.substring(dropped, length)
        content = (firstContent + filtered + lastContent).trim().replace("\\s+".toRegex(), " ")
    }

    /**
     * Flashes the background red over 0.3 s, then back over 0.3 s, keeping the original alpha.
     * When an outline is drawn, the outline and progress bar flash too.
     */
    fun failAnimation() {
        if (lockFail) return
        lockFail = true
        val colorSet = Color(169, 25, 37)
        val colorSetOutLine = Color(231, 61, 75)
        val alpha = color.alpha
        // Copies are taken before animating, because the first stage assigns new color objects and
        // sets their alpha.
        val colorBack = Color(color.red, color.green, color.blue, color.alpha)
        val alphaOutLine = outLineColor.alpha
        val colorBackOutLine = Color(outLineColor.red, outLineColor.green, outLineColor.blue, outLineColor.alpha)
        animate(0.3, Easings.CIRC_OUT) {
            color = colorSet
            color.alpha = alpha
            if (outLineSize > 0) {
                progressBar.color = colorSetOutLine
                progressBar.color.alpha = alphaOutLine
                outLineColor = colorSetOutLine
                outLineColor.alpha = alphaOutLine
            }
        }.thenAnimate(0.3, Easings.CIRC_OUT) {
            color = colorBack
            if (outLineSize > 0) {
                progressBar.color = colorBackOutLine
                outLineColor = colorBackOutLine
            }
        }
        UIEngine.schedule(0.8) {
            lockFail = false
        }
    }

    /**
     * Token of the latest Left press; a pending repeat runs only if no newer press has replaced
     * it.
     */
    private var uuidLeft = ""

    /**
     * Moves the caret one character toward the start, or one word with Ctrl, and extends the
     * selection while Shift is held. The first call schedules a repeat check after a delay; from
     * iteration 2 it reschedules itself every 0.04 s until isKeyDown turns false. cursorRight,
     * back and keyPressing repeat the same way.
     */
    private fun cursorLeft(iteration: Int = 1) {
        val length = content.length
        if (Keyboard.isKeyDown(Keyboard.KEY_LEFT) && cursorDrop + 1 <= length && typing) {
            val dropped = max(0, length - cursorDrop)
            val firstContent = content.substring(0, dropped)
            if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
                if (!firstContent.contains(" ")) {
                    cursorDrop = length
                } else {
                    // Skips the word before the caret plus its space: with "foo bar" before the
                    // caret, the caret moves 4 characters left and lands before "bar".
                    val changeLength = firstContent.split(" ").last().length + 1
                    cursorDrop += changeLength
                }
            } else cursorDrop++
            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
                val drop = max(0, length - cursorDrop)
                val startText = max(0, length - startTextSelect)
                val startSubstring = min(drop, startText)
                val endSubstring = max(drop, startText)
                contentSelect = content.substring(startSubstring, endSubstring)
            } else {
                startTextSelect = 0
                contentSelect = ""
            }
            updateOffset()
            if (iteration >= 2) {
                UIEngine.schedule(0.04) {
                    cursorLeft(iteration + 1)
                }
                return
            }
            // A new token per press voids any repeat scheduled by an earlier press.
            val keysRepeat = UUID.randomUUID().toString()
            uuidLeft = keysRepeat
            UIEngine.schedule(0.8) {
                if (uuidLeft == keysRepeat) {
                    cursorLeft(2)
                }
            }
        }
    }

    private var uuidRight = ""

    /**
     * Mirrors cursorLeft toward the end, but the first repeat check waits 0.4 s instead of 0.8 s.
     */
    private fun cursorRight(iteration: Int = 1) {
        if (Keyboard.isKeyDown(Keyboard.KEY_RIGHT) && cursorDrop - 1 >= 0 && typing) {
            val length = content.length
            val dropped = max(0, length - cursorDrop)
            val lastContent = content.substring(dropped, length)
            if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
                if (!lastContent.contains(" ")) {
                    cursorDrop = 0
                } else {
                    // Jumps past the first word after the caret and one space: with "foo bar"
                    // after the caret, the caret moves 4 characters right, before "bar".
                    val changeLength = lastContent.split(" ").first().length + 1
                    cursorDrop -= changeLength
                }
            } else cursorDrop--
            if (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT)) {
                val drop = max(0, length - cursorDrop)
                val startText = max(0, length - startTextSelect)
                val startSubstring = min(drop, startText)
                val endSubstring = max(drop, startText)
                contentSelect = content.substring(startSubstring, endSubstring)
            } else {
                startTextSelect = 0
                contentSelect = ""
            }
            updateOffset()
            if (iteration >= 2) {
                UIEngine.schedule(0.04) {
                    cursorRight(iteration + 1)
                }
                return
            }
            val keysRepeat = UUID.randomUUID().toString()
            uuidRight = keysRepeat
            UIEngine.schedule(0.4) {
                if (uuidRight == keysRepeat) {
                    cursorRight(2)
                }
            }
        }
    }

    private var uuidBack = ""

    /**
     * Deletes the selection if there is one. Otherwise it deletes one character before the caret,
     * or the last word before it with Ctrl. It then requests completion and repeats while the key
     * is held.
     */
    private fun back(iteration: Int = 1) {
        if (Keyboard.isKeyDown(Keyboard.KEY_BACK) && typing) {
            val length = content.length
            val dropped = max(0, length - cursorDrop)
            if (contentSelect.isNotEmpty()) replaceTextContent()
            else {
                val firstContent = content.substring(0, dropped)
                val lastContent = content.substring(dropped, length)
                val newFirstContent =
                    if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL) || Keyboard.isKeyDown(Keyboard.KEY_RCONTROL)) {
                        if (!firstContent.contains(" ")) ""
                        else {
                            // Rebuilds the text without its last space-separated word: "foo bar
                            // baz" becomes "foo bar", dropping the separator before the removed
                            // word too.
                            val split = firstContent.split(" ")
                            val splitSize = split.size
                            var newContent = ""
                            for (x in 0 until splitSize - 1) {
                                newContent += (split[x] + (if (x == splitSize - 2) "" else " "))
                            }
                            newContent
                        }
                    } else firstContent.dropLast(1)
                content = newFirstContent + lastContent
            }
            tabComplete()
            if (iteration >= 2) {
                UIEngine.schedule(0.04) {
                    back(iteration + 1)
                }
                return
            }
            val keysRepeat = UUID.randomUUID().toString()
            uuidBack = keysRepeat
            UIEngine.schedule(0.4) {
                if (uuidBack == keysRepeat) {
                    back(2)
                }
            }
        }
    }

    /**
     * Inserts the typed character at the caret, replacing any selection. A space is refused at the
     * start, right after a space and right before one, so content gets no leading or double spaces
     * this way.
     */
    private fun keyPressing(key: Int, keyName: String, iteration: Int = 1) {
        if (Keyboard.isKeyDown(key) && typing) {
            if (contentSelect.isNotEmpty()) {
                replaceTextContent()
            }
            val space = key == Keyboard.KEY_SPACE
            if (space && content.isEmpty()) return
            val length = content.length
            if (length + 1 > maxSymbol) return failAnimation()
            val dropped = max(0, length - cursorDrop)
            val firstContent = content.substring(0, dropped)
            val lastContent = content.substring(dropped, length)
            if (space && (firstContent.isEmpty() || firstContent.endsWith(" ") || lastContent.startsWith(" "))) return
            content = firstContent + keyName + lastContent
            tabComplete()
            if (iteration >= 2) {
                UIEngine.schedule(0.04) {
                    // The repeat goes on only while this character is still the one held in
                    // lastKeys.
                    if (keyName in lastKeys) keyPressing(key, keyName, iteration + 1)
                }
                return
            }
            val keysRepeat = UUID.randomUUID().toString()
            // Drops the other characters' tokens, so only the newest held key repeats.
            lastKeys.filter { it.key != keyName }.forEach {
                lastKeys.remove(it.key)
            }
            lastKeys[keyName] = keysRepeat
            UIEngine.schedule(0.8) {
                if (lastKeys[keyName] == keysRepeat) {
                    keyPressing(key, keyName, 2)
                }
            }
        }
    }

    /**
     * Places the highlight at the pixel width of the text before the selection start, plus the
     * current scroll offset. It sizes the highlight to the width of the selected text.
     */
    fun updateSelectOffset(newText: String) {
        val length = content.length
        val drop = max(0, length - cursorDrop)
        val startText = max(0, length - startTextSelect)
        val startSubstring = min(drop, startText)
        val firstContent = content.substring(0, startSubstring)
        val offsetX = UIEngine.getStringWidth(firstContent) + contentText.offset.x
        if (contentTextSelect.offset.x != offsetX) {
            contentTextSelect.offset.x = offsetX
        }
        contentTextSelect.size.x = UIEngine.getStringWidth(newText)
    }

    /**
     * The visible width is the element width minus 14 px of padding, offsetSymbol and the caret
     * reserve. If the text before the caret is wider, the text shifts left by the excess. With
     * size.x 200, offsetSymbol 0 and a bar caret, the limit is 185, so 200 px of text shifts by
     * -15.
     */
    fun updateOffset() {
        val maxSize = size.x - 14 - offsetSymbol - (if (cursorEmpty) 6 else 1)
        val length = content.length
        val drop = max(0, length - cursorDrop)
        val firstContent = content.substring(0, drop)
        val sizeContent = UIEngine.getStringWidth(firstContent)
        if (sizeContent > maxSize) {
            val setOffset = sizeContent - maxSize
            if (contentText.offset.x != setOffset) {
                contentText.offset.x = -setOffset
            }
        }
        if (sizeContent <= maxSize && contentText.offset.x != 0.0) {
            contentText.offset.x = 0.0
        }
    }

    /**
     * Fills the inner width with the outline color, less the outline and carve on both sides. It
     * then shrinks the bar to zero over timer seconds.
     */
    fun sendTimer(timer: Double) {
        progressBar.color = outLineColor
        progressBar.size.x = size.x - (outLineSize * 2) - (carveSize * 2)
        animate(timer, Easings.CIRC_OUT) {
            progressBar.size.x = 0.0
        }
    }

    /**
     * Clears the text, caret and selection and leaves editing mode.
     */
    fun resetContent() {
        typing = false
        cursorDrop = 0
        startTextSelect = 0
        content = ""
        contentSelect = ""
    }

    /**
     * Builds the children: a progress bar at the top, then a masking rectangle inset 7 px. The
     * mask holds the highlight, hint, text and caret, added in that order.
     */
    init {
        contentText = TextElement().apply {
            localDisable = true
            content = ""
            align = LEFT
            origin = LEFT
        }
        contentTextSelect = RectangleElement().apply {
            size = V3(0.0, 10.0)
            align = LEFT
            origin = LEFT
            color = colorSelect
        }
        hintText = TextElement().apply {
            content = hint
            align = LEFT
            origin = LEFT
            color = Color(112, 112, 112)
        }
        cursor = RectangleElement().apply {
            size = V3(1.0, 10.0)
            align = LEFT
            origin = LEFT
            color = Color(255, 255, 255)
        }
        progressBar = RectangleElement().apply {
            size = V3(0.0, 1.0)
            align = TOP
            origin = TOP
            offset = V3(0.0, 1.0)
            color = outLineColor
        }
        +progressBar
        +RectangleElement().apply {
            align = LEFT
            origin = LEFT
            offset = V3(7.0, 0.0, 5.0)
            color = Color(255, 255, 255)
            colorMask = false
            mask = true
            +contentTextSelect
            +hintText
            +contentText
            +cursor
            // the mask follows the size of the whole input field
            afterRender {
                val newX = this@InputElement.size.x - 14 - offsetSymbol
                val newY = this@InputElement.size.y
                if (this.size.x != newX) {
                    this.size.x = newX
                }
                if (this.size.y != newY) {
                    this.size.y = newY
                }
            }
        }
        // registerOnKeyTyped gives null when gui is null, so the Elvis operator falls back to the
        // global KeyPress bus.
        registerOnKeyTyped() ?: Event.bus(KeyPress::class.java).register(UIEngine.listener, {
            // The character is read from the upper 16 bits and the key code from the lower 16; a
            // value of (0x61 shl 16) or 30 gives "a" and code 30.
            val keyName = (it.key ushr 16).toChar().toString()
            val key = it.key and 0xffff
            keyPress(key, keyName)
        }, 1)
        Event.bus(MousePress::class.java)
            .register(UIEngine.listener, {
                // A left click anywhere off this element ends editing.
                if (typing && it.button == 0 && !this.hovered) {
                    typing = false
                }
            }, 1)
        onLeftClick {
            if (typing) return@onLeftClick
            typing = true
        }
        afterRender {
            cursor.enabled = typing
            // Blink: the caret shows during the second half of each wall-clock second.
            val newAlpha = if (System.currentTimeMillis() % 1000 > 500) 1.0 else .0
            if (cursor.color.alpha != newAlpha) {
                cursor.color.alpha = newAlpha
            }
            if (content.isEmpty()) {
                if (cursor.offset.x != 0.0) {
                    cursor.offset.x = 0.0
                }
            } else {
                // Dropping cursorDrop characters from the end leaves the text before the caret.
                val dropContent = content.dropLast(cursorDrop)
                val offsetX = UIEngine.getStringWidth(dropContent) + contentText.offset.x
                if (cursor.offset.x != offsetX) {
                    cursor.offset.x = offsetX
                }
            }
            // At the end the caret becomes a 5x1 underscore lowered 5 px; elsewhere it is a 1x10
            // bar. Each switch rescrolls, because the reserved width changes.
            if (cursorDrop == 0 && !cursorEmpty) {
                cursorEmpty = true
                cursor.size = V3(5.0, 1.0)
                cursor.offset.y = 5.0
                updateOffset()
            }
            if (cursorDrop != 0 && cursorEmpty) {
                cursorEmpty = false
                cursor.size = V3(1.0, 10.0)
                cursor.offset.y = 0.0
                updateOffset()
            }
            // With completion on, the hint stays visible over typed text while candidates exist.
            // Otherwise it shows only when the text is empty.
            if (tabComplete.isNotEmpty()) {
                if (tabCompleting.isEmpty()) {
                    hintText.enabled = content.isEmpty()
                    if (hintText.content != hint) {
                        hintText.content = hint
                    }
                } else if (!hintText.enabled) {
                    hintText.enabled = true
                }
            } else {
                hintText.enabled = content.isEmpty()
            }
            if (contentText.content != content) {
                contentText.content = content
            }
        }
        // Registers this input in UIEngine.inputList with an empty list.
        UIEngine.inputList[this] = listOf()
        lastKeys = mutableMapOf()
        oldContent = content
        uuidLeft = ""
        uuidRight = ""
        uuidBack = ""
    }
}
