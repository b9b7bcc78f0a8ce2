// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public interface ItemFrame extends Entity {
    boolean setFacingDirection(BlockFace face, boolean force);
    void setRotation(Rotation rotation);
    void setItem(ItemStack item, boolean playSound);
    void setVisible(boolean visible);
    void setFixed(boolean fixed);
}
