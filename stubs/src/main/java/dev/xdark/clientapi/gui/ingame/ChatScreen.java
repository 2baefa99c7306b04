// Stand-in for the game client's chat screen (its input line). Not the real client.
package dev.xdark.clientapi.gui.ingame;

import clientstub.Session;
import dev.xdark.clientapi.gui.Screen;

public class ChatScreen extends Screen {
    private String text;

    public ChatScreen() { this(""); }

    public ChatScreen(String text) {
        this.text = text;
        owner = "chat";
    }

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        Session.current().chatInputSet(this);
    }
}
