// Stand-in for the game client's GUI scaling of the window (GUI scale setting 2). Not the real client.
package dev.xdark.clientapi.render;

import clientstub.Session;

public class ScaledResolution {
    public int getScaleFactor() { return Session.current().scaleFactor(); }

    public double getScaledWidth_double() { return Session.current().width / (double) getScaleFactor(); }

    public double getScaledHeight_double() { return Session.current().height / (double) getScaleFactor(); }

    public int getScaledWidth() { return (int) Math.ceil(getScaledWidth_double()); }

    public int getScaledHeight() { return (int) Math.ceil(getScaledHeight_double()); }
}
