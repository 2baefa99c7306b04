// Stand-in for the game client's event: start of each frame of the game loop. Not the real client.
package dev.xdark.clientapi.event.lifecycle;

public class GameLoop {}
