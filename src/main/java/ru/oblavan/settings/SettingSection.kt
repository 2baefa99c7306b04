/*
 * Builds a settings panel with two collapsible groups, "Мессенджер" and "Уведомления", whose rows
 * are label-plus-toggle elements made by addCheckbox. Each row reads its starting state once
 * through a getter lambda. On toggle it writes the new value through a setter lambda and then
 * calls saveSettings, so every change is persisted immediately. addCount builds a similar row that
 * stores a Double switching between 1.0 and 2.0 instead of a Boolean.
 */
package ru.oblavan.settings

import ru.oblavan.GuiSection
import ru.oblavan.data.hasGlobalChatNotify
import ru.oblavan.data.saveSettings
import ru.oblavan.data.setChatGlobalNotify
import ru.oblavan.data.settings
import ru.oblavan.uiengine.UIEngine
import ru.oblavan.uiengine.element.CarvedRectangle
import ru.oblavan.uiengine.element.RectangleElement
import ru.oblavan.uiengine.element.TextElement
import ru.oblavan.uiengine.element.switchs.SwitchElement
import ru.oblavan.uiengine.element.switchs.SwitchType
import ru.oblavan.uiengine.eventloop.animate
import ru.oblavan.uiengine.utility.CENTER
import ru.oblavan.uiengine.utility.Color
import ru.oblavan.uiengine.utility.Easings
import ru.oblavan.uiengine.utility.LEFT
import ru.oblavan.uiengine.utility.RIGHT
import ru.oblavan.uiengine.utility.V3
import ru.oblavan.uiengine.utility.WHITE
import ru.oblavan.util.CollapsibleElement

class SettingSection : GuiSection() {

    init {
        // The result of body + is kept so rows can be added to this group's content further down.
        val chat = body + CollapsibleElement("Мессенджер").apply {
            // Both groups start collapsed, and the 9.0 flex spacing separates the rows inside
            // them.
            expanded = false
            content.flexSpacing = 9.0
        }

        val notify = body + CollapsibleElement("Уведомления").apply {
            expanded = false
            content.flexSpacing = 9.0
        }

        // The getter runs only once, when the row is built, so later changes to settings made
        // elsewhere are not reflected by the switch.
        notify.content + addCheckbox("Заявки в друзья", { settings.notifyFriendRequests }, { settings.notifyFriendRequests = it })
        notify.content + addCheckbox("Вход друга", { settings.notifyFriendJoin }, { settings.notifyFriendJoin = it })
        notify.content + addCheckbox("Начало стрима", { settings.notifyStreams }, { settings.notifyStreams = it })
        notify.content + addCheckbox("Валентинки", { settings.notifyValentine }, { settings.notifyValentine = it })
        notify.content + addCheckbox("Звук уведомлений", { settings.notifySound }, { settings.notifySound = it })

        // This row goes through the hasGlobalChatNotify and setChatGlobalNotify helpers instead of
        // a field on settings.
        chat.content + addCheckbox("Уведомления о сообщениях", { hasGlobalChatNotify() }, { setChatGlobalNotify(it) })
    }

    /**
     * 1.0 means on (blue, knob right) and any other value shows off (red, knob left); a click
     * stores 1.0 if the value was 1.0 → 2.0, otherwise 1.0. For example, a getter returning 0.0
     * shows off, and the first click sets 1.0.
     */
    private fun addCount(
        text: String, getter: () -> Double,
        setter: (Double) -> Unit
    ): RectangleElement {
        val rectangle = RectangleElement()
        var checked = getter()
        rectangle.size = V3(172.0, 13.0)
        val textCheckbox = rectangle.run {
            +TextElement().apply {
                // Labels over 25 characters keep their first 22 plus "...", so a 30-character
                // label becomes 25 characters.
                content = if (text.length > 25) text.substring(0, 22) + "..." else text
                origin = LEFT
                align = LEFT
            }
        }

        val mark = TextElement().apply {
            content = if (checked == 1.0) "\ue389" else "\ue0ec"
            align = CENTER
            origin = CENTER
            offset = V3(1.5, 0.0)
            color = WHITE
        }

        val checkbox = CarvedRectangle().apply {
            carveSize = 2.0
            size = V3(13.0, 13.0)
            // The 13-wide knob sits at one end of the 26-wide track: right when on, left when off.
            align = if (checked == 1.0) RIGHT else LEFT
            origin = if (checked == 1.0) RIGHT else LEFT
            color = if (checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
            this.color.alpha = 1.0
            +mark
        }

        val button = rectangle.run {
            +CarvedRectangle().apply {
                carveSize = 2.0
                size = V3(26.0, 13.0)
                align = RIGHT
                origin = RIGHT
                color = if (checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
                this.color.alpha = 0.28
                +checkbox
            }
        }

        rectangle.onHover {
            animate(0.13, Easings.CIRC_OUT) { textCheckbox.color.alpha = if (hovered) 0.62 else 1.0 }
        }
        // Acts only when down is false, so a single press and release toggles the value once.
        rectangle.onClick = {
            if (!down) {
                checked = if(checked == 1.0) 2.0 else 1.0
                setter(checked)
                // The new mark, colours and knob side are applied inside animate, and saveSettings
                // runs after setter has already stored the value.
                rectangle.animate(0.13, Easings.CIRC_OUT) {
                    mark.content = if(checked == 1.0) "\ue389" else "\ue0ec"
                    button.color = if(checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
                    button.color.alpha = 0.28
                    checkbox.align = if(checked == 1.0) RIGHT else LEFT
                    checkbox.origin = if(checked == 1.0) RIGHT else LEFT
                    checkbox.color = if(checked == 1.0) Color(42, 102, 189) else Color(169, 25, 37)
                    checkbox.color.alpha = 1.0
                }
                saveSettings()
            }
        }

        return rectangle
    }
    private fun addCheckbox(
        text: String, getter: () -> Boolean,
        setter: (Boolean) -> Unit
    ): RectangleElement {
        val rectangle = RectangleElement()
        // Local copy of the state that the click handler flips; it is not re-read from the getter.
        var checked = getter()
        rectangle.size = V3(172.0, 13.0)
        val textCheckbox = rectangle.run {
            +TextElement().apply {
                content = if (text.length > 25) text.substring(0, 22) + "..." else text
                origin = LEFT
                align = LEFT
            }
        }

        val checkbox = SwitchElement()
        checkbox.changeType(if (checked) SwitchType.ON else SwitchType.OFF)
        // Flips the state, writes it through setter, updates the switch's look and persists it;
        // the row's left-click handler calls this.
        checkbox.click = {
            checked = !checked
            setter(checked)

            checkbox.changeType(if (checked) SwitchType.ON else SwitchType.OFF)
            saveSettings()
        }
        checkbox.align = RIGHT
        checkbox.origin = RIGHT

        rectangle.run { +checkbox }

        rectangle.onHover {
            animate(0.13, Easings.CIRC_OUT) { textCheckbox.color.alpha = if (hovered) 0.62 else 1.0 }
        }

        // ignores further clicks until the scheduled reset below
        var lockerClick = false

        // The lock drops any click that arrives within 0.15 s of an accepted one, so a rapid
        // double click toggles only once and plays the sound once.
        rectangle.onLeftClick {
            if (lockerClick) return@onLeftClick
            lockerClick = true
            checkbox.click?.invoke()
            UIEngine.soundManager.sound("sounds/random/click.ogg", 0.2f, 1.2f)
            UIEngine.schedule(0.15) { lockerClick = false }
        }

        return rectangle
    }
}
