// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** A copy of an item's data; changes reach the item only through ItemStack.setItemMeta. */
public interface ItemMeta extends Cloneable {
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    /** A copy, or null without lore. */
    List<String> getLore();
    void setLore(List<String> lore);
    CustomModelDataComponent getCustomModelDataComponent();
    void setCustomModelDataComponent(CustomModelDataComponent component);
    PersistentDataContainer getPersistentDataContainer();
    ItemMeta clone();
}
