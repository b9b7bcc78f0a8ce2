// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    void setMapView(MapView map);
}
