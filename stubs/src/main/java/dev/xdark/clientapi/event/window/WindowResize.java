// Stand-in for the game client's event: the window was resized. Not the real client.
package dev.xdark.clientapi.event.window;

public class WindowResize {
    private final int width, height;

    public WindowResize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }
}
