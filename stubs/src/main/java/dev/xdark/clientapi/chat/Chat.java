// Stand-in for the game client's chat: lines go to the session's output. Not the real client.
package dev.xdark.clientapi.chat;

import clientstub.Session;
import dev.xdark.clientapi.text.ClickEvent;
import dev.xdark.clientapi.text.Style;
import dev.xdark.clientapi.text.Text;

/**
 * Prints each message as one tagged line to the current session instead of the chat window or the
 * server; styled text adds its hover text and click action.
 */
public class Chat {
    /** To the server. */
    public void sendChatMessage(String message) {
        Session.current().print("SEND " + message);
    }

    public void printChatMessage(String message) {
        Session.current().print("CHAT " + message);
    }

    public void printChatMessage(Text text) {
        StringBuilder line = new StringBuilder("CHAT ").append(text.getText());
        Style style = text.getStyle();
        if (style != null && style.getHoverEvent() != null)
            line.append(" [hover ").append(style.getHoverEvent().getValue().getText()).append(']');
        if (style != null && style.getClickEvent() != null) {
            ClickEvent click = style.getClickEvent();
            String kind = switch (click.getAction()) {
                case RUN_COMMAND -> "run";
                case OPEN_URL -> "url";
                case SUGGEST_COMMAND -> "suggest";
            };
            line.append(" [").append(kind).append(' ').append(click.getValue()).append(']');
        }
        Session.current().print(line.toString());
    }
}
