// Stand-in for the game client's input event MousePress (0 left, 1 right, 2 middle). Not the real client.
package dev.xdark.clientapi.event.input;

import dev.xdark.clientapi.event.Cancellable;

public class MousePress implements Cancellable {
    private final int button;
    private boolean cancelled;

    public MousePress(int button) { this.button = button; }

    public int getButton() { return button; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
