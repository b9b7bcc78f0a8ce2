// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.map;

/** 128x128 pixels, each a MapPalette colour. */
public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
