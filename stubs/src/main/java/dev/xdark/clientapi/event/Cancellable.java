// Stand-in for the game client's cancellable event interface. Not the real client.
package dev.xdark.clientapi.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancelled);
}
