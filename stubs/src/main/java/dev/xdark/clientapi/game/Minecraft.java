// Stand-in for the game client's Minecraft object (player, screens, url opening, clock). Not the real client.
package dev.xdark.clientapi.game;

import clientstub.Session;
import dev.xdark.clientapi.entity.EntityPlayerSP;
import dev.xdark.clientapi.gui.Screen;

public class Minecraft {
    public EntityPlayerSP getPlayer() {
        return Session.current().player;
    }

    public Screen currentScreen() {
        return Session.current().screen;
    }

    public void displayScreen(Screen screen) {
        Session.current().displayScreen(screen);
    }

    public void openUrl(String url) {
        Session.current().print("URL " + url);
    }

    /** The client's clock in ms; virtual in the session, 50 ms per frame. */
    public long getSystemTime() {
        return Session.current().time;
    }
}
