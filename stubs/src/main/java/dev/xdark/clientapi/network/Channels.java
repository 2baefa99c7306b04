// Stand-in for the game client's plugin channels: the session hands server payloads to these handlers. Not the real client.
package dev.xdark.clientapi.network;

import clientstub.Session;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.function.Consumer;

public class Channels {
    public void register(String channel, Consumer<ByteBuf> handler) {
        Session.current().channels.computeIfAbsent(channel, k -> new ArrayList<>()).add(handler);
    }
}
