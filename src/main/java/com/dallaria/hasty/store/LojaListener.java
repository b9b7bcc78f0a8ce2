package com.dallaria.hasty.store;

import com.dallaria.hasty.HastyPlugin;
import com.dallaria.hasty.payment.Payments;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;

/**
 * Opens the shop with /loja and handles clicks in its menus. Menu items never move: every click or
 * drag in a menu is cancelled, and the clicked item's action tag decides what happens.
 */
public class LojaListener implements Listener, CommandExecutor {
    private final HastyPlugin plugin;
    private final LojaManager loja;
    private final Checkout checkout;

    public LojaListener(HastyPlugin plugin, LojaManager loja, Payments payments) {
        this.plugin = plugin;
        this.loja = loja;
        this.checkout = new Checkout(plugin, loja, payments);
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {
        // As with /qr, false lets Bukkit show the usage message to a non-player sender.
        if (!cmd.getName().equalsIgnoreCase("loja") || !(sender instanceof Player player)) {
            return false;
        }
        loja.openRoot(player);
        return true;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof LojaHolder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;

        ItemStack item = event.getCurrentItem();
        String action = loja.readAction(item);
        // Items without an action, such as decoration, do nothing.
        if (action == null) return;
        player.playSound(player.getLocation(), loja.readSound(item), 1f, 1f);

        CartManager cart = plugin.getCart();
        switch (action) {
            case "add_to_cart" -> {
                // The stored copy keeps its product_id and sound but loses the action, so it is
                // never mistaken for a menu button.
                cart.cart(player).items().add(loja.stripAction(item));
                player.sendMessage("§a[Hasty] §fItem adicionado ao carrinho.");
            }
            case "cart_item" -> {
                List<ItemStack> items = cart.cart(player).items();
                int index = loja.readCartIndex(item);
                if (index >= 0 && index < items.size()) items.remove(index);
                loja.openCartMenu(player);
            }
            // openCartMenu clamps a page past either end.
            case "cart_prev" -> {
                cart.setPage(player, cart.page(player) - 1);
                loja.openCartMenu(player);
            }
            case "cart_next" -> {
                cart.setPage(player, cart.page(player) + 1);
                loja.openCartMenu(player);
            }
            case "checkout" -> checkout.start(player);
            default -> {
                // "open:cart" opens the cart, "open:firstmenu" the root menu.
                if (action.startsWith("open:")) loja.openMenu(player, action.substring("open:".length()));
            }
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof LojaHolder) event.setCancelled(true);
    }
}
