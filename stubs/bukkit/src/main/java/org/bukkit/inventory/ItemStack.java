// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class ItemStack implements Cloneable {
    private final Material type;
    private final int amount;
    private Meta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    /**
     * True for any meta that was ever set, even an empty one; Bukkit answers true only when the
     * meta holds some data.
     */
    public boolean hasItemMeta() { return meta != null; }
    /**
     * Never null, even for AIR, and always a MapMeta whatever the material; Bukkit gives null for
     * AIR and a MapMeta only for map items.
     */
    public ItemMeta getItemMeta() { return meta == null ? new Meta() : meta.clone(); }
    public void setItemMeta(ItemMeta itemMeta) { meta = itemMeta == null ? null : ((Meta) itemMeta).clone(); }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** "DIAMOND x2 'name' [lore]" or "FILLED_MAP map #3", for the host's output. */
    @Override
    public String toString() {
        return type + (amount == 1 ? "" : " x" + amount) + (meta == null ? "" : (meta.map == null ? "" : " map #" + meta.map.getId())
            + (meta.name == null ? "" : " '" + meta.name + "'") + (meta.lore == null ? "" : " " + meta.lore));
    }

    /** Every item's meta; it is a MapMeta too, as only maps are asked for one. */
    private static final class Meta implements MapMeta, PersistentDataContainer, CustomModelDataComponent {
        private String name;
        private List<String> lore, strings = List.of();
        private MapView map;
        private Map<NamespacedKey, Object> tags = new HashMap<>();

        @Override public String getDisplayName() { return name; }
        @Override public void setDisplayName(String name) { this.name = name; }
        @Override public boolean hasLore() { return lore != null; }
        @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
        @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        @Override public CustomModelDataComponent getCustomModelDataComponent() { return clone(); }
        @Override public void setCustomModelDataComponent(CustomModelDataComponent component) { strings = component.getStrings(); }
        @Override public List<String> getStrings() { return strings; }
        @Override public void setStrings(List<String> strings) { this.strings = List.copyOf(strings); }
        @Override public PersistentDataContainer getPersistentDataContainer() { return this; }
        @Override public void setMapView(MapView map) { this.map = map; }
        @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { tags.put(key, value); }
        @Override public void remove(NamespacedKey key) { tags.remove(key); }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object value = tags.get(key);
            // A stored value of another type gives null here; Bukkit throws
            // IllegalArgumentException when the value under the key cannot be read as the asked
            // type.
            return type.getComplexType().isInstance(value) ? type.getComplexType().cast(value) : null;
        }

        @Override
        public Meta clone() {
            try {
                Meta copy = (Meta) super.clone();
                copy.tags = new HashMap<>(tags);
                return copy;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
