// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.map;

import org.bukkit.entity.Player;

/** Draws a map's canvas when the map is sent to a player. */
public abstract class MapRenderer {
    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
