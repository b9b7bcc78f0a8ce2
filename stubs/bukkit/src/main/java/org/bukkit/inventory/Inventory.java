// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    InventoryHolder getHolder();
    /** null for an empty slot. */
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
}
