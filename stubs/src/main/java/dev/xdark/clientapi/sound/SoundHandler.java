// Stand-in for the game client's sound system: playing prints SOUND lines; nothing is heard or downloaded. Not the real client.
package dev.xdark.clientapi.sound;

import clientstub.Session;

public class SoundHandler {
    /** The client downloads and caches the sound; the stand-in only remembers the url. */
    public void loadSound(String url) { Session.current().sounds.add(url); }

    /** Type "http" plays only a url loaded before; "game" plays a game sound. */
    public void playSound(String name, float volume, float pitch, String type) {
        if ("http".equals(type) && !Session.current().sounds.contains(name)) return;
        Session.current().print("SOUND " + name + " " + volume + " " + pitch);
    }
}
