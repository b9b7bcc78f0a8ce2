package com.dallaria.hasty.store;

import com.dallaria.hasty.HastyPlugin;
import com.dallaria.hasty.config.HastyApi;
import com.dallaria.hasty.config.HastyHttpClient;
import com.dallaria.hasty.payment.Payments;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Sends the cart's product ids to the checkout endpoint, shows the checkout's Pix QR code and,
 * once the store reports the checkout paid, confirms the payment and empties the cart. Requests run
 * off the main thread; players, displays and carts are touched only on it.
 */
public class Checkout {
    /**
     * 60 ticks is 3 seconds between two reads of a pending checkout's status.
     */
    private static final long POLL_TICKS = 60L;

    private final HastyPlugin plugin;
    private final LojaManager loja;
    private final Payments payments;
    private final Gson gson = new Gson();

    public Checkout(HastyPlugin plugin, LojaManager loja, Payments payments) {
        this.plugin = plugin;
        this.loja = loja;
        this.payments = payments;
    }

    public void start(Player player) {
        // Items without a product_id were reported when loja.yml was loaded and are not sent.
        List<String> productIds = new ArrayList<>();
        for (ItemStack item : plugin.getCart().cart(player).items()) {
            String productId = loja.readProductId(item);
            if (productId != null) productIds.add(productId);
        }
        if (productIds.isEmpty()) {
            player.sendMessage("§c[Hasty] §fSeu carrinho está vazio.");
            return;
        }

        JsonObject body = new JsonObject();
        body.addProperty("playerName", player.getName());
        body.addProperty("playerUuid", player.getUniqueId().toString());
        body.add("productIds", gson.toJsonTree(productIds));
        // One key per click, so a retried request cannot create a second checkout.
        String idempotencyKey = UUID.randomUUID().toString();

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (HastyHttpClient client = new HastyHttpClient(plugin)) {
                HttpResponse<String> response = client.post(HastyApi.CHECKOUT_PATH, gson.toJson(body), idempotencyKey);
                if (response.statusCode() / 100 != 2) throw new IllegalStateException("status " + response.statusCode());
                JsonObject checkout = gson.fromJson(response.body(), JsonObject.class);
                String checkoutId = checkout.get("checkoutId").getAsString();
                String pixPayload = checkout.get("pixPayload").getAsString();
                Bukkit.getScheduler().runTask(plugin, () -> payments.generateQr(player, checkoutId, pixPayload));
                Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> poll(player, checkoutId), POLL_TICKS);
            } catch (Exception e) {
                plugin.getLogger().warning("Checkout failed: " + e);
                Bukkit.getScheduler().runTask(plugin,
                    () -> player.sendMessage("§c[Hasty] §fNão foi possível iniciar o pagamento. Tente novamente."));
            }
        });
    }

    /**
     * Reads the status again while it is "pending" and the player is online. "paid" confirms; any
     * other status, or a failed read, ends the polling.
     */
    private void poll(Player player, String checkoutId) {
        if (!player.isOnline()) return;
        String status;
        try (HastyHttpClient client = new HastyHttpClient(plugin)) {
            HttpResponse<String> response = client.get(HastyApi.CHECKOUT_PATH + "/" + checkoutId);
            if (response.statusCode() != 200) throw new IllegalStateException("status " + response.statusCode());
            status = gson.fromJson(response.body(), JsonObject.class).get("status").getAsString();
        } catch (Exception e) {
            plugin.getLogger().warning("Checkout " + checkoutId + " status unavailable: " + e);
            return;
        }
        if (status.equals("pending")) {
            Bukkit.getScheduler().runTaskLaterAsynchronously(plugin, () -> poll(player, checkoutId), POLL_TICKS);
        } else if (status.equals("paid")) {
            Bukkit.getScheduler().runTask(plugin, () -> {
                payments.confirmPayment(checkoutId, player.getName());
                plugin.getCart().cart(player).items().clear();
            });
        }
    }
}
