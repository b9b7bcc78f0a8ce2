// Stand-in host of the Minecraft server, written for this project; not the real server.
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A menu or a player's inventory; a player's main hand is slot 0. */
public final class StandinInventory implements PlayerInventory {
    public final String title;
    private final InventoryHolder holder;
    private final ItemStack[] items;

    StandinInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }
    @Override public ItemStack getItemInMainHand() { return items[0] == null ? new ItemStack(Material.AIR) : items[0]; }

    /** Puts the item into the first empty slot; false when the inventory is full. */
    boolean add(ItemStack item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) { items[i] = item; return true; }
        }
        return false;
    }

    /** The title, then one line per filled slot. */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("'" + title + "'");
        for (int i = 0; i < items.length; i++) if (items[i] != null) out.append("\n  slot ").append(i).append(": ").append(items[i]);
        return out.toString();
    }
}
