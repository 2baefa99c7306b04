// Stand-in for the game client's chat click event. Not the real client.
package dev.xdark.clientapi.text;

public class ClickEvent {
    public enum Action { RUN_COMMAND, OPEN_URL, SUGGEST_COMMAND }

    private final Action action;
    private final String value;

    private ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public static ClickEvent of(Action action, String value) { return new ClickEvent(action, value); }

    public Action getAction() { return action; }

    public String getValue() { return value; }
}
