// Stand-in for the game client's event: the player sends a chat line (cancel keeps it from the server). Not the real client.
package dev.xdark.clientapi.event.chat;

import dev.xdark.clientapi.event.Cancellable;

public class ChatSend implements Cancellable {
    private final String message;
    private boolean cancelled;

    public ChatSend(String message) { this.message = message; }

    public String getMessage() { return message; }

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
