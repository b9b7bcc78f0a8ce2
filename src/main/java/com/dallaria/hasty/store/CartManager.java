package com.dallaria.hasty.store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Each player's cart, kept in memory, and the cart page last shown to them. */
public class CartManager {
    private final Map<UUID, Cart> carts = new HashMap<>();
    private final Map<UUID, Integer> pages = new HashMap<>();

    public Cart cart(Player player) {
        return carts.computeIfAbsent(player.getUniqueId(), id -> new Cart(new ArrayList<>()));
    }

    /**
     * May be out of range; openCartMenu clamps it.
     */
    public int page(Player player) {
        return pages.getOrDefault(player.getUniqueId(), 0);
    }

    public void setPage(Player player, int page) {
        pages.put(player.getUniqueId(), page);
    }

    /** items() is the player's own mutable list, in the order the items were added. */
    public record Cart(List<ItemStack> items) {}
}
