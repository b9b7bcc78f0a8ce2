// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.BlockFace;

public interface Entity {
    UUID getUniqueId();
    World getWorld();
    Location getLocation();
    /** The horizontal face the entity looks at. */
    BlockFace getFacing();
    boolean teleport(Location location);
    void setPersistent(boolean persistent);
    void setInvulnerable(boolean invulnerable);
    void remove();
}
