// Stand-in for the game client's chat hover event. Not the real client.
package dev.xdark.clientapi.text;

public class HoverEvent {
    public enum Action { SHOW_TEXT }

    private final Action action;
    private final Text value;

    private HoverEvent(Action action, Text value) {
        this.action = action;
        this.value = value;
    }

    public static HoverEvent of(Action action, Text value) { return new HoverEvent(action, value); }

    public Action getAction() { return action; }

    public Text getValue() { return value; }
}
