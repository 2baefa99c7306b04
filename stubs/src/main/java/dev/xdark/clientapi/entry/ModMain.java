// Stand-in for the game client's mod entry interface. Not the real client.
package dev.xdark.clientapi.entry;

import dev.xdark.clientapi.ClientApi;

public interface ModMain {
    void load(ClientApi api);
    void unload();
}
