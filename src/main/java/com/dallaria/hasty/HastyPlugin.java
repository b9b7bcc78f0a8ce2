package com.dallaria.hasty;

import com.dallaria.hasty.config.McVersion;
import com.dallaria.hasty.config.SettingsManager;
import com.dallaria.hasty.fulfillment.FulfillmentWorker;
import com.dallaria.hasty.payment.Payments;
import com.dallaria.hasty.store.CartManager;
import com.dallaria.hasty.store.LojaListener;
import com.dallaria.hasty.store.LojaManager;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main class: reads settings.yml and loja.yml, serves the /loja menus and the cart, shows Pix QR
 * codes (/qr and the cart's checkout) and delivers paid orders through the FulfillmentWorker.
 */
public class HastyPlugin extends JavaPlugin implements Listener {
    private SettingsManager settings;
    private McVersion mcVersion;
    private CartManager cart;
    private Payments payments;
    private FulfillmentWorker fulfillmentWorker;

    @Override
    public void onEnable() {
        settings = new SettingsManager(this);
        mcVersion = new McVersion(Bukkit.getBukkitVersion());
        cart = new CartManager();
        LojaManager loja = new LojaManager(this);
        payments = new Payments(this);
        LojaListener lojaListener = new LojaListener(this, loja, payments);

        Bukkit.getPluginManager().registerEvents(payments, this);
        Bukkit.getPluginManager().registerEvents(lojaListener, this);
        Bukkit.getPluginManager().registerEvents(this, this);
        getCommand("qr").setExecutor(payments);
        getCommand("loja").setExecutor(lojaListener);

        try {
            fulfillmentWorker = new FulfillmentWorker(this);
            fulfillmentWorker.start();
        } catch (IllegalStateException e) {
            // Without the journal no command may run, so the rest of the plug-in runs on without
            // deliveries.
            getLogger().severe(e.getMessage() + " Fulfillment delivery is disabled.");
        }
    }

    @Override
    public void onDisable() {
        if (fulfillmentWorker != null) fulfillmentWorker.close();
        if (payments != null) payments.removeAllDisplays();
    }

    /**
     * Sends the configured texture pack to a joining player. A blank uuid is derived from the url,
     * and a blank sha1 sends no hash.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (!settings.isTexturePackEnabled() || !mcVersion.supportsResourcePack()) return;
        String url = settings.getTexturePackUrl();
        String uuid = settings.getTexturePackUuid();
        String sha1 = settings.getTexturePackSha1();
        event.getPlayer().setResourcePack(
            uuid.isBlank() ? UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)) : UUID.fromString(uuid),
            url,
            sha1.isBlank() ? null : HexFormat.of().parseHex(sha1),
            settings.getTexturePackPrompt(),
            settings.isTexturePackRequired());
    }

    public SettingsManager getSettings() {
        return settings;
    }

    public McVersion getMcVersion() {
        return mcVersion;
    }

    public CartManager getCart() {
        return cart;
    }
}
