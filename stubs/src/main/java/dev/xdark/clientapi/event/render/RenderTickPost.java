// Stand-in for the game client's event: after the frame's screen is drawn, mods draw overlays. Not the real client.
package dev.xdark.clientapi.event.render;

public class RenderTickPost {}
