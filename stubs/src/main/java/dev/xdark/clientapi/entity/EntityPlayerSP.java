// Stand-in for the game client's local player. Not the real client.
package dev.xdark.clientapi.entity;

import dev.xdark.clientapi.network.NetworkPlayerInfo;
import java.util.UUID;

public class EntityPlayerSP {
    private final UUID uniqueID;
    private final String name;
    private final NetworkPlayerInfo playerInfo;

    public EntityPlayerSP(UUID uniqueID, String name, NetworkPlayerInfo playerInfo) {
        this.uniqueID = uniqueID;
        this.name = name;
        this.playerInfo = playerInfo;
    }

    public UUID getUniqueID() { return uniqueID; }

    public String getName() { return name; }

    public NetworkPlayerInfo getPlayerInfo() { return playerInfo; }
}
