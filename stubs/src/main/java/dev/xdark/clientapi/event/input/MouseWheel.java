// Stand-in for the game client's input event MouseWheel (wheel delta). Not the real client.
package dev.xdark.clientapi.event.input;

import dev.xdark.clientapi.event.Cancellable;

public class MouseWheel implements Cancellable {
    private final int delta;
    private boolean cancelled;

    public MouseWheel(int delta) { this.delta = delta; }

    public int getDelta() { return delta; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
