// Stand-in for LWJGL 2's window: its size in pixels, set by the runner. Not the real LWJGL.
package org.lwjgl.opengl;

import clientstub.Session;

public final class Display {
    private Display() {}

    public static int getWidth() { return Session.current().width; }

    public static int getHeight() { return Session.current().height; }
}
