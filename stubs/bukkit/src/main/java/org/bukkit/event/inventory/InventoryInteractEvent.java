// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;

/** A player acting on the open inventory; a cancelled action moves nothing. */
public abstract class InventoryInteractEvent extends CancellableEvent {
    private final HumanEntity who;
    private final Inventory inventory;

    protected InventoryInteractEvent(HumanEntity who, Inventory inventory) { this.who = who; this.inventory = inventory; }

    public HumanEntity getWhoClicked() { return who; }
    public Inventory getInventory() { return inventory; }
}
