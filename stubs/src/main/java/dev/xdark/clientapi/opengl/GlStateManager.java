// Stand-in for the game client's GL state cache: keeps the matrix stack and colour; other state is a no-op. Not the real client.
package dev.xdark.clientapi.opengl;

import clientstub.Session;

public final class GlStateManager {
    private GlStateManager() {}

    public static void pushMatrix() { Session.current().render.push(); }

    public static void popMatrix() { Session.current().render.pop(); }

    public static void translate(double x, double y, double z) { Session.current().render.translate(x, y); }

    public static void scale(double x, double y, double z) { Session.current().render.scale(x, y); }

    /** Only rotation about z changes 2D drawing. */
    public static void rotate(float angle, float x, float y, float z) {
        if (z != 0) Session.current().render.rotate(z > 0 ? angle : -angle);
    }

    public static void color(float r, float g, float b, float a) { Session.current().render.color = new float[]{r, g, b, a}; }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void enableTexture2D() {}

    public static void disableTexture2D() {}

    public static void depthMask(boolean flag) {}

    public static void enableDepth() {}

    public static void disableDepth() {}
}
