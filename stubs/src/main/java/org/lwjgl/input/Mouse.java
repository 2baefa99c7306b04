// Stand-in for LWJGL 2's mouse, driven by the runner: window pixels with y from the bottom. Not the real LWJGL.
package org.lwjgl.input;

import clientstub.Session;

public final class Mouse {
    private Mouse() {}

    public static int getX() { return Session.current().mouseX; }

    public static int getY() { return Session.current().mouseY; }

    public static boolean isButtonDown(int button) {
        boolean[] buttons = Session.current().buttons;
        return button >= 0 && button < buttons.length && buttons[button];
    }

    /** The wheel movement since the last call. */
    public static int getDWheel() {
        Session s = Session.current();
        int delta = s.wheel;
        s.wheel = 0;
        return delta;
    }
}
