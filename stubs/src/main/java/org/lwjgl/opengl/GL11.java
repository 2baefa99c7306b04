// Stand-in for LWJGL 2's OpenGL 1.1: only the scissor test, which clips the recorded draws. Not the real LWJGL.
package org.lwjgl.opengl;

import clientstub.Session;

public final class GL11 {
    public static final int GL_SCISSOR_TEST = 3089;

    private GL11() {}

    public static void glEnable(int cap) {
        if (cap == GL_SCISSOR_TEST) Session.current().render.scissorOn = true;
    }

    public static void glDisable(int cap) {
        if (cap == GL_SCISSOR_TEST) Session.current().render.scissorOn = false;
    }

    /** Window pixels, y from the bottom. */
    public static void glScissor(int x, int y, int width, int height) {
        Session.current().render.scissor = new int[]{x, y, width, height};
    }
}
