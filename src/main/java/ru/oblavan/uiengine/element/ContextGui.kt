/*
 * Wraps a client Screen whose draw, key, click and release callbacks drive this element tree, and
 * adds a tooltip box and a context menu that follow the mouse. Each instance registers itself in
 * UIEngine.contextGuis when built. open() shows the screen, resets the tooltip and menu and
 * attaches both overlay containers; close() detaches them and hides the screen, either at once or
 * after a shrink animation. updateScale derives one scale from the window size and the root
 * element size, applies it to the root and overlays, and stores it in scaleGui for positioning and
 * animation. Menu entries are built recursively by dataContext, and clickContextMenu records which
 * entry's submenu is open.
 */
package ru.oblavan.uiengine.element

import dev.xdark.clientapi.game.Minecraft
import dev.xdark.clientapi.gui.Screen
import dev.xdark.clientapi.opengl.GlStateManager
import dev.xdark.clientapi.opengl.RenderHelper
import dev.xdark.clientapi.render.ScaledResolution
import org.lwjgl.input.Keyboard
import org.lwjgl.input.Mouse
import org.lwjgl.opengl.Display
import ru.oblavan.uiengine.ClickEvent
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.ContextDataMenu
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.Flex
import ru.oblavan.uiengine.utility.FlexDirection
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.MouseButton
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.TOP_LEFT
import ru.oblavan.uiengine.utility.TOP_RIGHT
import ru.oblavan.uiengine.utility.V3
import kotlin.math.floor

/**
 * The builder only receives the screen callbacks; the base context starts at a zero vector.
 */
open class ContextGui(builder: Screen.Builder = Screen.Builder.builder()) : Context2D(V3()) {

    val minecraft: Minecraft = UIEngine.clientApi.minecraft()
    /**
     * Mouse.getDWheel returns movement since its previous call, so this holds the wheel delta of
     * the last frame drawn while opened.
     */
    var wheel: Int = 0
    /**
     * Every handler runs for each key typed, in the order added; one that throws is logged and the
     * rest still run.
     */
    val keyTypedHandlers = ArrayList<(key: Char, code: Int) -> Unit>()
    var opened = false
    /**
     * While null, updateScale and the open animation do nothing.
     */
    var rootElement: AbstractElement? = null
    /**
     * Last scale chosen by updateScale; used in the right-edge overflow test and as the end scale
     * of the open and close animations.
     */
    var scaleGui = 1.0
    /**
     * Wrap width passed to listFormattedStringToWidth when laying out tooltip text.
     */
    var maxSizeXHover = 200
    var hoverContextMenu = false
    /**
     * Maps an entry to its own rectangle while its submenu is open; siblings are set to null,
     * which makes their submenus hide on the next frame.
     */
    var clickContextMenu = mutableMapOf<ContextDataMenu, CarvedRectangle?>()

    /**
     * The 6-unit offset is matched by the 12 units of horizontal padding sendToolTip adds to the
     * box width.
     */
    private val hoverText = TextElement().apply {
        lineHeight = 12.0
        emptyLineHeight = lineHeight
        offset = V3(6.0, 6.5)
    }

    /**
     * Depth testing is off only while this box renders and is restored afterwards, so it draws
     * over the rest of the screen.
     */
    private val hoverContainer = CarvedRectangle().apply {
        enabled = false

        carveSize = 2.0
        outLineSize = 1.0

        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)

        +hoverText

        beforeRender {
            GlStateManager.disableDepth()
        }

        afterRender {
            GlStateManager.enableDepth()
        }
    }

    /**
     * Auto update is off; sendContextMenu calls update() after filling it so its size is known
     * before the container is sized.
     */
    private val contextMenuFlex = Flex().apply {
        autoUpdate = false
        flexSpacing = 0.0
        flexDirection = FlexDirection.DOWN

        origin = CENTER
        align = CENTER
    }

    /**
     * Anchored top-left so its offset is the corner placed next to the cursor.
     */
    private val contextMenuContainer = CarvedRectangle().apply {
        enabled = false

        carveSize = 2.0
        outLineSize = 1.0

        align = TOP_LEFT
        origin = TOP_LEFT

        this.color = Color(54, 54, 54)
        this.outLineColor = Color(75, 75, 75)

        +contextMenuFlex

        onHover {
            hoverContextMenu = hovered
        }

        beforeRender {
            GlStateManager.disableDepth()
        }

        afterRender {
            GlStateManager.enableDepth()
        }
    }

    val screen: Screen
    val contextEnable: Boolean get() = contextMenuContainer.enabled
    /**
     * Prevents a second animated close from starting before the scheduled hide has run.
     */
    private var lockClose = false

    init {
        UIEngine.contextGuis.add(this)

        // Escape uses close() defaults: overlays removed and the screen hidden immediately.
        onKeyTyped { _, code -> if (code == Keyboard.KEY_ESCAPE) close() }

        this.color = Color(0, 0, 0, 0.86)

        // rootElement is still null at this point, so this call returns without changing anything.
        updateScale()

        // Mouse.getY counts from the bottom, so the y is flipped with the display height; both
        // coordinates are divided by the scale factor.
        afterRender {
            if (opened) {
                wheel = Mouse.getDWheel();
                val resolution = UIEngine.clientApi.resolution()
                val mouseX = Mouse.getX()
                val mouseY = Mouse.getY()
                val widthDisplay = Display.getWidth()
                val heightDisplay = Display.getHeight()

                val hoverX = mouseX / resolution.scaleFactor
                val hoverY = heightDisplay.minus(mouseY) / resolution.scaleFactor

                // The tooltip flips left when it would pass the right edge: with a scaled width of
                // 960, x 900, box width 100 and scaleGui 1, 900+100+14 exceeds 960, so x becomes
                // 900-100-7 = 793.
                hoverContainer.offset.x = hoverX.let {
                    return@let if (it + hoverContainer.size.x * scaleGui + 14 > widthDisplay / resolution.scaleFactor) it - hoverContainer.size.x * scaleGui - 7
                    else it + 7.0
                }
                hoverContainer.offset.y = hoverY - 7.0
            }
        }

        beforeRender {
            RenderHelper.disableStandardItemLighting()
        }

        screen = builder
            .draw { _, _, _, _ ->
                try {
                    // Exceptions from rendering are printed and swallowed so they do not leave the
                    // screen callback.
                    transformAndRender()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            .keyTyped { _, key, code ->
                keyTypedHandlers.forEach {
                    try {
                        it(key, code)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            .mouseClick { _, _, _, button ->
                try {
                    // Clicks reach only the foremost hovered element; with none hovered the event
                    // is dropped.
                    val hovered = foremostHovered ?: return@mouseClick
                    // Button indexes with no MouseButton.VALUES entry are ignored.
                    if (button > MouseButton.VALUES.size - 1) return@mouseClick
                    // The first ClickEvent argument is true for a press here and false in the
                    // release handler below.
                    hovered.onClick?.invoke(ClickEvent(true, MouseButton.VALUES[button]))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            .mouseRelease { _, _, _, button ->
                try {
                    val hovered = foremostHovered ?: return@mouseRelease
                    if (button > MouseButton.VALUES.size - 1) return@mouseRelease
                    hovered.onClick?.invoke(ClickEvent(false, MouseButton.VALUES[button]))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            .build()
    }

    fun open(animation: Boolean = false) {
        opened = true

        // Rescaling and displaying happen only when this screen is not already current, so
        // reopening keeps the existing scale.
        if (minecraft.currentScreen() != screen) {
            updateScale()
            minecraft.displayScreen(screen)
        }
        // Called with no arguments, these hide any previous tooltip and menu.
        sendToolTip()
        sendContextMenu()

        addChild(hoverContainer)
        addChild(contextMenuContainer)

        if (animation) {
            // The root starts at half scale and grows to scaleGui over 0.13 seconds; without a
            // root the animation is skipped.
            val rootLocal = rootElement ?: return
            rootLocal.scale = V3(scaleGui / 2, scaleGui / 2, 1.0)
            animate(0.13, Easings.CIRC_OUT) {
                rootLocal.scale = V3(scaleGui, scaleGui, 1.0)
            }
        }

    }

    /**
     * Generates overloads so Java callers can omit the default arguments.
     */
    @JvmOverloads
    fun close(hideWrapped: Boolean = true, animation: Boolean = false) {
        if (!animation) {
            miniClose()
            if (hideWrapped) minecraft.displayScreen(null)
            return
        }

        // Clears opened first, which the scheduled hide below checks.
        miniClose()

        if (hideWrapped) {
            // With hideWrapped false only the overlays are removed and no shrink plays.
            if (lockClose) return

            lockClose = true
            rootElement?.let {
                animate(0.13, Easings.CIRC_OUT) {
                    it.scale = V3(scaleGui / 2, scaleGui / 2, 1.0)
                }
            }

            // The screen goes once the shrink has played, unless it was reopened or replaced meanwhile.
            UIEngine.schedule(0.13) {
                lockClose = false;
                if (!opened && minecraft.currentScreen() == screen) minecraft.displayScreen(null)
            }
        }

    }

    /**
     * Returns the list's add result.
     */
    fun onKeyTyped(action: (key: Char, code: Int) -> Unit) = keyTypedHandlers.add(action)

    /**
     * No arguments hides the menu and clears submenu state; each top-level entry receives the
     * whole list as its siblings.
     */
    fun sendContextMenu(vararg contextParams: ContextDataMenu) {
        val disabled = contextParams.isEmpty()
        clickContextMenu.clear()
        contextMenuFlex.children.clear()
        contextMenuContainer.enabled = !disabled
        if (disabled) return

        for (context in contextParams) {
            contextMenuFlex.plus(dataContext(context, contextParams.toMutableList()))
        }

        contextMenuFlex.update()

        // The extra 2 units leave room for the 1-unit outline on each side.
        contextMenuContainer.size.x = contextMenuFlex.size.x + 2
        contextMenuContainer.size.y = contextMenuFlex.size.y + 2

        val resolution = UIEngine.clientApi.resolution()
        val scale = resolution.scaleFactor
        val mouseX = Mouse.getX()
        val mouseY = Mouse.getY()
        val widthDisplay = Display.getWidth()
        val heightDisplay = Display.getHeight()

        val hoverX = mouseX / scale
        val hoverY = heightDisplay.minus(mouseY) / scale

        // Same edge flip as the tooltip, but computed once, so the menu stays where it was opened.
        contextMenuContainer.offset.x = hoverX.let {
            return@let if (it + contextMenuContainer.size.x * scaleGui + 14 > widthDisplay / scale) it - contextMenuContainer.size.x * scaleGui - 7
            else it + 7.0
        }
        contextMenuContainer.offset.y = hoverY - 7.0
    }

    /**
     * An empty string hides the tooltip; otherwise each line is localized, wrapped to
     * maxSizeXHover and measured.
     */
    fun sendToolTip(text: String = "") {
        val disabled = text.isEmpty()
        hoverContainer.enabled = !disabled
        if (disabled) return
        val font = UIEngine.clientApi.fontRenderer()
        val textArrays = text.split("\n")
        val linesTranslate = ArrayList<String>()

        for (line in textArrays) {
            // A backslash followed by a newline in the formatted line becomes a plain newline.
            linesTranslate.add(UIEngine.clientApi.languageManager().currentLocale.formatMessage(line).replace("\\\n", "\n"))
        }

        var msg = linesTranslate.joinToString(separator = "\n")

        val newMsg = font.listFormattedStringToWidth(msg, maxSizeXHover)
        msg = newMsg.joinToString(separator = "\n")

        var sizeMsg = 0.0;

        newMsg.forEach { line ->
            val sizeLine = UIEngine.getStringWidth(
                "§.".toRegex().replace(line, "").replace("\u00a8......".toRegex(), "")
            )
            if (sizeLine >= sizeMsg) sizeMsg = sizeLine
        }

        // Height is lineHeight per wrapped line plus 10, so 3 lines give 12*3+10 = 46.
        val countLine = if (msg.contains("\n")) msg.split("\n").size else 1

        hoverText.content = msg
        hoverContainer.size.x = sizeMsg + 12
        hoverContainer.size.y = hoverText.lineHeight * countLine + 10
    }

    // Picks the GUI scale from the window size and the size of the root element
    fun updateScale(resolution: ScaledResolution = UIEngine.clientApi.resolution()) {
        val rootLocal = rootElement ?: return

        val scaleFactor = resolution.scaleFactor
        val scaledWidthDouble = resolution.scaledWidth_double
        val scaleHeightDouble = resolution.scaledHeight_double

        // width and height are half the window's pixel size; e.g. 1920x1080 at factor 2 gives 960
        // and 540.
        val width = (scaledWidthDouble * scaleFactor / 2)
        val height = (scaleHeightDouble * scaleFactor / 2)
        val percent = height / width * 100
        val percentReverse = width / height * 100
        val fitByX = if (percent <= 100) height else width
        // fitByX and fitByY both reduce to the shorter side, so fitByXY equals it.
        val fitByY = if (percentReverse <= 100) width else height
        val fitByXY = (fitByX + fitByY) / 2
        val areaXY = (width + height) / 2
        // Very wide or tall windows (shorter side at most 47.257% of the longer) use the shorter
        // side, others the mean; 540/960 is 56.25%, so the mean 750 is used.
        val fixArea = if (percent <= 47.257 || percentReverse <= 47.257) fitByXY else areaXY

        // For 750 this gives 1.01775, unchanged at factor 2.
        var startScale = (0.26775 + (fixArea * 0.001))

        when (scaleFactor) {
            1 -> startScale *= 2
            2 -> startScale *= 1
            else -> startScale /= 0.5 * scaleFactor
        }

        val maxX = rootLocal.size.x + 10 * 3
        val maxY = rootLocal.size.y + 10 * 3

        // Multiplying by 100 and dividing back leaves kPX = width / maxX and kPY = height / maxY.
        var kPX = (width / maxX) * 100
        var kPY = (height / maxY) * 100

        kPY = kPY / 100
        kPX = kPX / 100

        // Only at factor 1, when the root plus 30 units does not fit, the scale is divided by
        // 1.73225 minus the fit ratio of the overflowing axis.
        if (width <= maxX || height <= maxY) {
            if (scaleFactor == 1) startScale /= 1.73225 - if (width <= maxX) kPX else kPY
        }

        // Rounded down to one decimal: 1.01775 becomes 1.0.
        startScale = floor(startScale * 10) / 10

        // Exactly 1.0 is kept; any other value gets 0.125 added, e.g. 0.8 becomes 0.925.
        startScale = if (startScale == 1.0) startScale else startScale + (0.125)

        size = V3(width, height)
        rootLocal.scale = V3(startScale, startScale, 1.0)
        hoverContainer.scale = V3(startScale, startScale, 1.0)
        contextMenuContainer.scale = V3(startScale, startScale, 1.0)

        scaleGui = startScale
    }

    /**
     * Removes the overlays without touching the displayed screen.
     */
    private fun miniClose() {
        opened = false
        removeChild(hoverContainer)
        removeChild(contextMenuContainer)
    }

    /**
     * Builds one 145x19 entry whose background stays transparent until hovered, with a trimmed
     * title, an icon and a hidden submenu built recursively from dataMenu.
     */
    private fun dataContext(
        context: ContextDataMenu,
        siblingContexts: List<ContextDataMenu>
    ): CarvedRectangle {
        val title = context.title
        val icon = context.icon
        val dataMenu = context.dataMenu
        val rectangle = CarvedRectangle()
        rectangle.carveSize = 2.0
        rectangle.size = V3(145.0, 19.0)
        rectangle.color = Color(42, 102, 189, 0.0)

        val titleMsg = UIEngine.getMessageTrim(title, 112)
        val contentText: TextElement = with(rectangle) {
            +TextElement().apply {
                content = titleMsg
                origin = LEFT
                align = LEFT
                offset = V3(7.0 , 0.0)
                color = Color(168, 168, 168);
            }
        }
        val contentIcon: TextElement = with(rectangle) {
            +TextElement().apply {
                content = icon
                origin = RIGHT
                align = RIGHT
                offset = V3(-5.5 , 0.5)
                color = Color(168, 168, 168);
            }
        }

        val subMenu: CarvedRectangle = with(rectangle) {
            +CarvedRectangle().apply {
                carveSize = 2.0
                outLineSize = 1.0

                align = TOP_RIGHT
                origin = TOP_RIGHT

                // Placed 151 units right, so the submenu sits beside its entry.
                offset = V3(151.0 , 0.0)

                enabled = false

                this.color = Color(54, 54, 54)
                this.outLineColor = Color(75, 75, 75)

                onHover {
                    hoverContextMenu = hovered
                }

                val flex = +Flex().apply {
                    flexDirection = FlexDirection.DOWN

                    origin = CENTER
                    align = CENTER

                    for (data in dataMenu) {
                        +dataContext(data, dataMenu)
                    }
                }

                flex.update()

                size.x = flex.size.x + 2
                size.y = flex.size.y + 2

                afterRender {
                    // The submenu hides itself whenever the map no longer points at its entry, so
                    // clearing the map or opening a sibling closes it.
                    if (clickContextMenu[context] != rectangle) {
                        this.enabled = false
                    }
                }
            }
        }

        rectangle.onHover {
            // Hovering an entry sets hoverContextMenu but never clears it here.
            if (hovered && !hoverContextMenu) hoverContextMenu = true
            animate(0.13, Easings.CIRC_OUT) {
                color.alpha = if (hovered) 1.0 else 0.0
                contentText.color = if (hovered) Color(255, 255, 255) else Color(168, 168, 168);
                contentIcon.color = if (hovered) Color(255, 255, 255) else Color(168, 168, 168);
            }

        }

        rectangle.onLeftClick {
            rectangle.color.alpha = 0.0
            contentText.color = Color(168, 168, 168);
            contentIcon.color = Color(168, 168, 168);

            // Leaf entries close the whole menu after accept(); entries with children mark
            // siblings closed, record themselves and show their submenu.
            context.accept()

            if (dataMenu.isEmpty()) sendContextMenu()

            else {
                siblingContexts.filter { it != context }.forEach {
                    clickContextMenu[it] = null
                }
                clickContextMenu[context] = rectangle
                subMenu.enabled = true
            }
        }
        return rectangle
    }
}
