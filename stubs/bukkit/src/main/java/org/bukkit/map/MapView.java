// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.map;

import java.util.List;

public interface MapView {
    int getId();
    /** A copy, so renderers can be removed while it is walked. */
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
}
