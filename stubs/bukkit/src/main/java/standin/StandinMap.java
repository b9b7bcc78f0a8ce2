// Stand-in host of the Minecraft server, written for this project; not the real server.
package standin;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/** A map and its one canvas, which keeps what the renderers drew. */
final class StandinMap implements MapView, MapCanvas {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private final byte[] pixels = new byte[128 * 128];

    StandinMap(int id) { this.id = id; }

    @Override public int getId() { return id; }
    @Override public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    @Override public void addRenderer(MapRenderer renderer) { renderers.add(renderer); }
    @Override public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    @Override
    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && x < 128 && y >= 0 && y < 128) pixels[y * 128 + x] = color;
    }

    /** Runs the renderers for the player and writes the canvas to dir/map_ID.png. */
    File render(Player player, File dir) throws IOException {
        for (MapRenderer renderer : renderers) renderer.render(this, this, player);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < pixels.length; i++) image.setRGB(i % 128, i / 128, MapPalette.getColor(pixels[i]).getRGB());
        dir.mkdirs();
        File file = new File(dir, "map_" + id + ".png");
        ImageIO.write(image, "png", file);
        return file;
    }
}
