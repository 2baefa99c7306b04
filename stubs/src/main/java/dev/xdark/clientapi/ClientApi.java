// Stand-in for the game client's API root handed to mods (see clientstub.Session). Not the real client.
package dev.xdark.clientapi;

import dev.xdark.clientapi.chat.Chat;
import dev.xdark.clientapi.clipboard.Clipboard;
import dev.xdark.clientapi.game.Minecraft;
import dev.xdark.clientapi.i18n.LanguageManager;
import dev.xdark.clientapi.network.Channels;
import dev.xdark.clientapi.render.*;
import dev.xdark.clientapi.sound.SoundHandler;

public interface ClientApi {
    Chat chat();
    Minecraft minecraft();
    FontRenderer fontRenderer();
    ScaledResolution resolution();
    Clipboard clipboard();
    OverlayRenderer overlayRenderer();
    LanguageManager languageManager();
    RenderEngine renderEngine();
    Tessellator tessellator();
    SoundHandler soundHandler();
    Channels channels();
}
