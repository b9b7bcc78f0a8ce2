// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, BARRIER, FILLED_MAP, DIAMOND, EMERALD, GOLD_INGOT, IRON_INGOT, NETHER_STAR, DIAMOND_SWORD, CHEST, ARROW, PAPER, BOOK;

    /** Accepts "diamond", "minecraft:diamond" or "DIAMOND"; null when there is no such material. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
