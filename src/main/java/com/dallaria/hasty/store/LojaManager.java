package com.dallaria.hasty.store;

import com.dallaria.hasty.HastyPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataType;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * Builds and opens menus declared in {@code loja.yml}. Menu items may carry
 * optional {@code custom_model_data}, {@code sound} and {@code nbt_strings}
 * entries. Gameplay metadata ({@code action}, {@code product_id},
 * {@code cart_index} and {@code sound}) is stored in the item's
 * {@code PersistentDataContainer}.
 */
public class LojaManager {

    /** Reserved menu (section) key that renders the player's cart. */
    public static final String CART_MENU_KEY = "cart";

    /**
     * Paths that must exist in {@code loja.yml}. Any of these that are missing
     * are filled in from the bundled default. The {@code firstmenu} and
     * {@code cart} sections are also created when wholly absent, plus defaults
     * for {@code title} / {@code row_count}.
     */
    private static final List<String> REQUIRED_PATHS = List.of(
            "firstmenu",
            "cart",
            "cart.item_slots");

    private static final String[] REQUIRED_SECTIONS = {"firstmenu", "cart"};
    private static final String DEFAULT_TITLE = "Sem nome";
    private static final int DEFAULT_ROW_COUNT = 6;

    /** Plugin-default click sound (vanilla/Bukkit key string). */
    private static final String DEFAULT_SOUND = "minecraft:ui.button.click";

    private final HastyPlugin plugin;
    private final NamespacedKey actionKey;
    private final NamespacedKey productIdKey;
    private final NamespacedKey cartIndexKey;
    private final NamespacedKey soundKey;

    private FileConfiguration menus;

    public LojaManager(HastyPlugin plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "action");
        this.productIdKey = new NamespacedKey(plugin, "product_id");
        this.cartIndexKey = new NamespacedKey(plugin, "cart_index");
        this.soundKey = new NamespacedKey(plugin, "sound");
        loadConfig();
    }

    public void loadConfig() {
        loadConfig(true);
    }

    /**
     * Reload, then enforce required paths. Missing paths are filled in from
     * the bundled {@code loja.yml} default.
     *
     * @param persistFixes When false, missing required paths are restored in
     *                     memory only; when true, the file is rewritten if
     *                     anything had to be restored.
     */
    public void loadConfig(boolean persistFixes) {
        File file = new File(plugin.getDataFolder(), "loja.yml");
        if (!file.exists()) {
            // Bukkit throws IllegalArgumentException when the jar lacks the resource. In that case
            // the file stays absent and loading yields an empty configuration that
            // enforceRequiredPaths then fills.
            try { plugin.saveResource("loja.yml", false); } catch (IllegalArgumentException ignored) { }
        }
        this.menus = YamlConfiguration.loadConfiguration(file);
        enforceRequiredPaths(file, persistFixes);
    }

    /**
     * Restore required paths from the bundled default and guarantee every
     * declared menu has a {@code title} and {@code row_count}. No-op when the
     * file is already shaped correctly.
     */
    private void enforceRequiredPaths(File file, boolean persistFixes) {
        boolean dirty = false;

        YamlConfiguration defaults = loadBundledDefaults();
        if (defaults != null) {
            // This loop must run before the REQUIRED_SECTIONS loop. If an empty section were
            // created first, contains() would already be true and the bundled contents would never
            // be copied. Only absent paths are restored, so "cart.item_slots" is copied from the
            // default even when a "cart" section already exists.
            for (String path : REQUIRED_PATHS) {
                if (menus.contains(path)) continue;
                if (!defaults.contains(path)) continue;
                Object value = defaults.get(path);
                // A section value is copied as a map of its values, so the default section's
                // entries are carried into the user's config.
                if (value instanceof ConfigurationSection cs) {
                    menus.createSection(path, cs.getValues(true));
                } else {
                    menus.set(path, value);
                }
                dirty = true;
            }
        }

        // Always ensure required menu sections exist.
        for (String key : REQUIRED_SECTIONS) {
            if (!menus.isConfigurationSection(key)) {
                menus.createSection(key);
                dirty = true;
            }
        }

        // Guarantee every declared menu has a title and row_count, plus a
        // sound key on every slot.
        for (String key : menus.getKeys(false)) {
            ConfigurationSection sec = menus.getConfigurationSection(key);
            // Top-level keys that are plain values rather than sections are left untouched.
            if (sec == null) continue;
            if (!sec.contains("title")) {
                sec.set("title", DEFAULT_TITLE);
                dirty = true;
            }
            if (!sec.contains("row_count")) {
                sec.set("row_count", DEFAULT_ROW_COUNT);
                dirty = true;
            }
            for (String childKey : sec.getKeys(false)) {
                if (!childKey.startsWith("slot_")) continue;
                ConfigurationSection slot = sec.getConfigurationSection(childKey);
                if (slot == null) continue;
                if (!slot.contains("sound")) {
                    slot.set("sound", DEFAULT_SOUND);
                    dirty = true;
                }
            }
        }

        // With persistFixes false, the repairs live only in memory until the next reload.
        if (dirty && persistFixes) {
            try {
                saveMenus(file);
                plugin.getLogger().info(
                        "loja.yml: restored missing required entries (sections / item_slots / title / row_count).");
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save loja.yml after restoring defaults: " + e.getMessage());
            }
        }
    }

    private YamlConfiguration loadBundledDefaults() {
        try (InputStream in = plugin.getResource("loja.yml")) {
            if (in == null) {
                plugin.getLogger().warning("Bundled loja.yml not found in jar; cannot enforce required paths.");
                return null;
            }
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to read bundled loja.yml defaults: " + e.getMessage());
            return null;
        }
    }

    /**
     * Rewrite {@code loja.yml} with flow-style numeric lists and preserve any
     * leading {@code #}-comment block.
     */
    private void saveMenus(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setDefaultScalarStyle(DumperOptions.ScalarStyle.DOUBLE_QUOTED);
        options.setIndent(2);

        Representer representer = new Representer(options) {
            @Override
            protected Node representScalar(Tag tag, String value, DumperOptions.ScalarStyle style) {
                // The default style is double-quoted, so without this numbers and booleans would
                // be quoted. Only strings keep the quotes.
                if (!Tag.STR.equals(tag)) {
                    style = DumperOptions.ScalarStyle.PLAIN;
                }
                return super.representScalar(tag, value, style);
            }

            @Override
            protected Node representSequence(Tag tag, Iterable<?> sequence, DumperOptions.FlowStyle flowStyle) {
                // A list is written inline only if every element is a Number, for example
                // item_slots: [10, 11, 12]. An empty list also counts as all-numbers and is
                // written as [].
                boolean allNumbers = true;
                for (Object element : sequence) {
                    if (!(element instanceof Number)) {
                        allNumbers = false;
                        break;
                    }
                }
                return super.representSequence(tag, sequence,
                        allNumbers ? DumperOptions.FlowStyle.FLOW : DumperOptions.FlowStyle.BLOCK);
            }
        };

        // toMap turns sections into plain nested maps, so the dumper sees only maps, lists and
        // scalars.
        String body = new Yaml(representer, options).dump(toMap(menus));
        // leadingComments reads the old file, so it has to be evaluated before writeString
        // replaces it. The header block survives, but comments further down are lost.
        Files.writeString(file.toPath(), leadingComments(file) + body, StandardCharsets.UTF_8);
    }

    private Map<String, Object> toMap(ConfigurationSection sec) {
        // LinkedHashMap keeps the config's key order in the rewritten file.
        Map<String, Object> map = new LinkedHashMap<>();
        for (String key : sec.getKeys(false)) {
            Object value = sec.get(key);
            map.put(key, value instanceof ConfigurationSection child ? toMap(child) : value);
        }
        return map;
    }

    private String leadingComments(File file) {
        if (!file.exists()) return "";
        StringBuilder sb = new StringBuilder();
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Collection stops at the first line that is neither blank nor a # comment.
                if (line.isBlank() || line.stripLeading().startsWith("#")) {
                    sb.append(line).append('\n');
                } else {
                    break;
                }
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }

    public void openRoot(Player player) {
        openMenu(player, "firstmenu");
    }

    public void openMenu(Player player, String key) {
        if (CART_MENU_KEY.equals(key)) {
            openCartMenu(player);
            return;
        }
        if (!menus.isConfigurationSection(key)) {
            player.sendMessage(ChatColor.RED + "Menu '" + key + "' nao encontrado.");
            return;
        }
        ConfigurationSection sec = menus.getConfigurationSection(key);
        // row_count is clamped to 1..6, so 0 gives a 9-slot menu and 10 gives 54.
        int rows = clamp(sec.getInt("row_count", DEFAULT_ROW_COUNT), 1, 6);
        int size = rows * 9;
        String title = sec.contains("title") ? color(sec.getString("title")) : key;
        LojaHolder holder = new LojaHolder(key);
        Inventory inv = Bukkit.createInventory(holder, size, title);
        // The holder and inventory refer to each other, so the holder is linked only after the
        // inventory exists.
        holder.setInventory(inv);
        populate(inv, sec, size, key);
        player.openInventory(inv);
    }

    private void populate(Inventory inv, ConfigurationSection sec, int size, String key) {
        for (String childKey : sec.getKeys(false)) {
            if (!childKey.startsWith("slot_")) continue;
            int slot;
            try {
                // "slot_12" gives 12. "slot_-1" parses but is rejected by the bounds check. A
                // non-numeric suffix is skipped.
                slot = Integer.parseInt(childKey.substring("slot_".length()));
            } catch (NumberFormatException e) {
                plugin.getLogger().warning("Menu '" + key + "': invalid slot key '" + childKey + "', skipping.");
                continue;
            }
            // Valid slots run from 0 to size-1, so 0..26 for three rows.
            if (slot < 0 || slot >= size) {
                plugin.getLogger().warning("Menu '" + key + "': slot " + slot + " out of bounds (size " + size + "), skipping.");
                continue;
            }
            ConfigurationSection itemSec = sec.getConfigurationSection(childKey);
            if (itemSec == null) continue;
            inv.setItem(slot, buildItem(itemSec));
        }
    }

    private ItemStack buildItem(ConfigurationSection section) {
        // Unknown material names fall back to a BARRIER so the menu still
        // renders something.
        Material mat = Material.matchMaterial(section.getString("material", ""));
        if (mat == null) {
            plugin.getLogger().warning("Invalid material '" + section.getString("material")
                    + "' at " + section.getCurrentPath() + ", using BARRIER.");
            mat = Material.BARRIER;
        }

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (section.contains("name")) {
                meta.setDisplayName(color(section.getString("name")));
            }
            if (section.isList("lore")) {
                List<String> lore = new ArrayList<>();
                for (String line : section.getStringList("lore")) {
                    lore.add(color(line));
                }
                meta.setLore(lore);
            }

            // Optional `custom_model_data` string, only applied when the
            // runtime version supports resource packs.
            if (section.contains("custom_model_data") && plugin.getMcVersion().supportsResourcePack()) {
                String cmd = section.getString("custom_model_data");
                if (cmd != null && !cmd.isBlank()) {
                    CustomModelDataComponent component = meta.getCustomModelDataComponent();
                    component.setStrings(List.of(cmd));
                    meta.setCustomModelDataComponent(component);
                }
            }

            // Gameplay tags derived from `nbt_strings`, stored in the item's
            // PersistentDataContainer.
            String action = section.getString("nbt_strings.action");
            if (action != null) {
                meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            }
            String productId = section.getString("nbt_strings.product_id");
            if (productId != null) {
                meta.getPersistentDataContainer().set(productIdKey, PersistentDataType.STRING, productId);
            } else if ("add_to_cart".equals(action)) {
                plugin.getLogger().warning("Item at " + section.getCurrentPath()
                        + " has action 'add_to_cart' but no nbt_strings.product_id; checkout will be unavailable.");
            }

            // Optional click `sound`: a namespaced sound string. Defaults to
            // the button-click sound.
            String sound = section.getString("sound", DEFAULT_SOUND);
            // The sound tag is always written, so readSound's default applies only to items not
            // built by buildItem.
            meta.getPersistentDataContainer().set(soundKey, PersistentDataType.STRING, sound);

            item.setItemMeta(meta);
        }
        return item;
    }

    /** Reads the gameplay {@code action} tag stored on a clicked menu item, or null. */
    public String readAction(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(actionKey, PersistentDataType.STRING);
    }

    /** Reads the {@code product_id} tag stored on a clicked menu item, or null. */
    public String readProductId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer()
                .get(productIdKey, PersistentDataType.STRING);
    }

    /** Reads the click {@code sound} tag stored on a clicked menu item (or the default). */
    public String readSound(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return DEFAULT_SOUND;
        String sound = item.getItemMeta().getPersistentDataContainer()
                .get(soundKey, PersistentDataType.STRING);
        return sound == null ? DEFAULT_SOUND : sound;
    }

    /** Reads the cart slot index stored on a clicked cart-menu item, or -1. */
    public int readCartIndex(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return -1;
        Integer idx = item.getItemMeta().getPersistentDataContainer()
                .get(cartIndexKey, PersistentDataType.INTEGER);
        // -1 is the "no index" value because real cart indices start at 0.
        return idx == null ? -1 : idx;
    }

    /**
     * Renders the player's shopping cart into the reserved {@code cart} menu.
     * The paginated region defined by {@code item_slots} is filled with a page
     * of cart contents; each item gains the {@code cart_item} action and its
     * cart index. {@code cart_prev}/{@code cart_next} entries that would page
     * past the first/last page are not rendered.
     */
    public void openCartMenu(Player player) {
        ConfigurationSection sec = menus.getConfigurationSection(CART_MENU_KEY);
        if (sec == null) {
            player.sendMessage(ChatColor.RED + "Menu do carrinho ausente: defina a secao 'cart' em loja.yml.");
            return;
        }
        int rows = clamp(sec.getInt("row_count", DEFAULT_ROW_COUNT), 1, 6);
        int size = rows * 9;
        String title = sec.contains("title") ? color(sec.getString("title")) : "Carrinho";
        LojaHolder holder = new LojaHolder(CART_MENU_KEY);
        Inventory inv = Bukkit.createInventory(holder, size, title);
        holder.setInventory(inv);
        // Configured slot items go in first, and cart entries placed below overwrite any that
        // share a region slot.
        populate(inv, sec, size, CART_MENU_KEY);

        List<Integer> region = readSlotList(sec, "item_slots", List.of(10, 11, 12, 13, 14, 15, 16));
        List<ItemStack> contents = plugin.getCart().cart(player).items();
        int regionSize = region.size();
        // regionSize is at least 1, because readSlotList never returns an empty list. Example: 15
        // items over 7 slots gives ceil(15/7)=3 pages. An empty cart still counts as one page.
        int pageCount = Math.max(1, (int) Math.ceil(contents.size() / (double) regionSize));
        // The stored page may be stale after items were removed, so it is clamped and written
        // back.
        int page = clamp(plugin.getCart().page(player), 0, pageCount - 1);
        plugin.getCart().setPage(player, page);

        // With page 2 of 7 slots, start=14, so only item 14 is shown when the cart holds 15.
        int start = page * regionSize;
        for (int i = 0; i < regionSize; i++) {
            int index = start + i;
            if (index >= contents.size()) break;
            int slot = region.get(i);
            // An out-of-range slot drops the item at that index from this page; later items are
            // not shifted into its place.
            if (slot < 0 || slot >= size) {
                plugin.getLogger().warning("cart item_slots " + slot + " out of bounds (size " + size + ").");
                continue;
            }
            // The clone keeps the action, index and lore additions off the items stored in the
            // cart.
            ItemStack entry = contents.get(index).clone();
            ItemMeta meta = entry.getItemMeta();
            if (meta != null) {
                meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "cart_item");
                // The absolute index into the cart list is stored, not the position within the
                // page.
                meta.getPersistentDataContainer().set(cartIndexKey, PersistentDataType.INTEGER, index);
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                lore.add(ChatColor.RED + "Clique para remover o item do carrinho");
                meta.setLore(lore);
                entry.setItemMeta(meta);
            }
            inv.setItem(slot, entry);
        }

        // A navigation arrow only renders when a neighbouring page exists.
        for (int slot = 0; slot < size; slot++) {
            String action = readAction(inv.getItem(slot));
            if ("cart_prev".equals(action) && page == 0) {
                inv.setItem(slot, null);
            } else if ("cart_next".equals(action) && page >= pageCount - 1) {
                inv.setItem(slot, null);
            }
        }
        player.openInventory(inv);
    }

    /**
     * Clones an item and removes its {@code action} tag; other tags are kept.
     */
    public ItemStack stripAction(ItemStack item) {
        ItemStack copy = item.clone();
        ItemMeta meta = copy.getItemMeta();
        if (meta != null) {
            meta.getPersistentDataContainer().remove(actionKey);
            copy.setItemMeta(meta);
        }
        return copy;
    }

    /** Reads an int list, accepting either a YAML integer list or a single int. */
    private List<Integer> readSlotList(ConfigurationSection sec, String key, List<Integer> def) {
        // A single int such as item_slots: 13 gives a one-slot region. An empty list falls back to
        // the default.
        if (sec.isList(key)) {
            List<Integer> slots = sec.getIntegerList(key);
            return slots.isEmpty() ? def : slots;
        }
        if (sec.contains(key)) {
            List<Integer> slots = new ArrayList<>();
            slots.add(sec.getInt(key));
            return slots;
        }
        return def;
    }

    private String color(String text) {
        // A null text becomes "". '&' codes are translated, so "&aLoja" shows in green.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
