package com.dallaria.hasty.store;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Marks an inventory as a menu of loja.yml, so clicks in it are handled as menu clicks. */
public class LojaHolder implements InventoryHolder {
    private final String menuKey;
    private Inventory inventory;

    public LojaHolder(String menuKey) {
        this.menuKey = menuKey;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The menu's section in loja.yml. */
    public String getMenuKey() {
        return menuKey;
    }
}
