// Stand-in for the game client's lighting helper (no-op: nothing is lit). Not the real client.
package dev.xdark.clientapi.opengl;

public final class RenderHelper {
    private RenderHelper() {}

    public static void disableStandardItemLighting() {}
}
