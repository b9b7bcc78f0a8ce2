// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity {
    PlayerInventory getInventory();
    void openInventory(Inventory inventory);
}
