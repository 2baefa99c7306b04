// Stand-in for the game client's input event KeyPress (char << 16 | keyCode). Not the real client.
package dev.xdark.clientapi.event.input;

import dev.xdark.clientapi.event.Cancellable;

public class KeyPress implements Cancellable {
    private final int key;
    private boolean cancelled;

    public KeyPress(int key) { this.key = key; }

    public int getKey() { return key; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
