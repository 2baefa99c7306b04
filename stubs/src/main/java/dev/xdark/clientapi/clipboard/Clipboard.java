// Stand-in for the game client's system clipboard access. Not the real client.
package dev.xdark.clientapi.clipboard;

import clientstub.Session;

public class Clipboard {
    public String getContent() {
        return Session.current().clipboard;
    }

    public void setContent(String content) {
        Session.current().clipboard = content;
        Session.current().print("CLIPBOARD " + content);
    }
}
