// Stand-in for the game client's event: the player moved to another server. Not the real client.
package dev.xdark.clientapi.event.network;

public class ServerSwitch {}
