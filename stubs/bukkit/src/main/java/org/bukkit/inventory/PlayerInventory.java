// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** AIR when the hand is empty, never null. */
    ItemStack getItemInMainHand();
}
