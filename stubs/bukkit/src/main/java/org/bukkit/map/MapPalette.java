// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.map;

import java.awt.Color;

/** The stand-in's map colours: four levels (0, 85, 170, 255) of red, green and blue, 64 in all. */
public final class MapPalette {
    private MapPalette() {}

    /** The nearest palette colour. */
    public static byte matchColor(int r, int g, int b) {
        return (byte) (Math.round(r / 85f) * 16 + Math.round(g / 85f) * 4 + Math.round(b / 85f));
    }

    public static Color getColor(byte index) {
        return new Color((index >> 4 & 3) * 85, (index >> 2 & 3) * 85, (index & 3) * 85);
    }
}
