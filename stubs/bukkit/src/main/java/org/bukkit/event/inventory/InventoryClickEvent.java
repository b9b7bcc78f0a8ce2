// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A click on a slot of the open inventory. */
public class InventoryClickEvent extends InventoryInteractEvent {
    private final int slot;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int slot) { super(who, inventory); this.slot = slot; }

    public ItemStack getCurrentItem() { return getInventory().getItem(slot); }
}
