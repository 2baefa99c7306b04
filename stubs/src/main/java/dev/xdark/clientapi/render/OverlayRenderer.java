// Stand-in for the game client's overlay renderer: a player head is recorded as a HEAD draw. Not the real client.
package dev.xdark.clientapi.render;

import clientstub.Frame;
import clientstub.Session;
import com.mojang.authlib.GameProfile;

public class OverlayRenderer {
    public void drawPlayerHead(int x, int y, int w, int h, GameProfile profile) {
        Session.current().render.record(Frame.Kind.HEAD, new double[]{x, y, x + w, y, x, y + h, x + w, y + h},
                profile == null ? "?" : profile.getName(), 0xFFFFFFFF);
    }
}
