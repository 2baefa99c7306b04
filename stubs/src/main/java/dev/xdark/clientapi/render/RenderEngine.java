// Stand-in for the game client's texture manager: remembers textures and the bound one; no GPU. Not the real client.
package dev.xdark.clientapi.render;

import clientstub.Session;
import dev.xdark.clientapi.resource.ResourceLocation;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public class RenderEngine {
    public void bindTexture(ResourceLocation location) {
        Session.current().render.bound = location;
    }

    public void loadTexture(ResourceLocation location, InputStream png) {
        int[] size = {0, 0};
        try (png) {
            BufferedImage image = ImageIO.read(png);
            if (image != null) size = new int[]{image.getWidth(), image.getHeight()};
        } catch (IOException e) {
            e.printStackTrace();
        }
        Session.current().textures.put(location, size);
    }
}
