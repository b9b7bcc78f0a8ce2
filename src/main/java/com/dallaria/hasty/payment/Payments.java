/*
 * Shows payment QR codes to one player at a time and swaps them for a confirmation image when a
 * payment is confirmed. Each display is either a map shown only in that player's hand, or a
 * two-by-two wall of invisible item frames plus a heading floating in front of them, hidden from
 * every other player. Several per-player maps tie together the spawned entities, the hand display
 * token, the display mode and the checkout id. Events, timers and confirmPayment clear or replace
 * that state; clearVisual and forgetCheckout are the common teardown paths.
 */
package com.dallaria.hasty.payment;

import com.dallaria.hasty.HastyPlugin;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.util.RayTraceResult;
import org.jetbrains.annotations.NotNull;

public class Payments implements Listener, CommandExecutor {
    /**
     * Time the confirmation image stays before being removed or restored: 300 ticks, which is 15
     * seconds at the normal 20 ticks per second.
     */
    private static final long CONFIRMATION_TICKS = 300L;

    private final HastyPlugin plugin;
    /**
     * Entities of each player's floating display. The list object itself is also used as an
     * identity token by removeFlyingIfCurrent.
     */
    private final Map<UUID, List<Entity>> activeDisplays = new HashMap<>();
    /**
     * Random token of the player's current fake hand map. A new token replaces the old one, so a
     * delayed task holding an older token knows it is stale.
     */
    private final Map<UUID, UUID> activeHandDisplays = new HashMap<>();
    /**
     * Holds an entry only while the player has a display; playerForCheckout's username lookup
     * depends on it.
     */
    private final Map<UUID, DisplayMode> activeModes = new HashMap<>();
    /**
     * Kept in both directions with playerCheckouts, so a player has at most one checkout and each
     * checkout id points to one player.
     */
    private final Map<String, UUID> checkoutPlayers = new HashMap<>();
    private final Map<UUID, String> playerCheckouts = new HashMap<>();

    public Payments(HastyPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                             @NotNull String label, @NotNull String[] args) {
        // Returning false for non-players and other commands lets Bukkit show the command usage.
        if (!cmd.getName().equalsIgnoreCase("qr") || !(sender instanceof Player player)) {
            return false;
        }

        if (args.length == 0) {
            player.sendMessage("§c[Hasty] §fUso: /qr <texto>");
            return true;
        }

        // Arguments are joined with single spaces, so "/qr a b" encodes "a b". No checkout id is
        // passed, so nothing can later be confirmed by id.
        generateQr(player, String.join(" ", args));
        return true;
    }

    public void generateQr(Player player, String content) {
        generateQr(player, "", content);
    }

    /**
     * Order matters: clearing first drops any earlier display and checkout before the new checkout
     * id is registered. Any mode other than "flying_mode" falls back to the hand map.
     */
    public void generateQr(Player player, String checkoutId, String content) {
        clearVisual(player, true);
        registerCheckout(player, checkoutId);
        String mode = plugin.getSettings().getQrCodeMode();

        MapView view = Bukkit.createMap(player.getWorld());
        for (MapRenderer r : view.getRenderers()) view.removeRenderer(r);
        view.addRenderer(new QRCodeRenderer(content));

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta mapMeta = (MapMeta) mapItem.getItemMeta();
        mapMeta.setMapView(view);
        mapMeta.setDisplayName("§aPagamento via Pix");
        List<String> lore = new ArrayList<>();
        lore.add("§7Escaneie este código");
        lore.add("§7no aplicativo do seu banco.");
        mapMeta.setLore(lore);
        mapItem.setItemMeta(mapMeta);

        if ("flying_mode".equals(mode)) {
            // The floating wall needs a 256-pixel image so that four 128-pixel map tiles can each
            // show one quarter.
            BufferedImage qrImage = QRCodeRenderer.generateImage(content, 256);
            if (qrImage == null) {
                player.sendMessage("§c[Hasty] §fFalha ao gerar QR Code.");
                // On failure the just-registered checkout is dropped and no mode is recorded, so a
                // later confirmation for it finds nothing.
                forgetCheckout(player.getUniqueId());
                return;
            }
            spawnFlyingDisplay(player, qrImage, "§aPague com Pix");
            activeModes.put(player.getUniqueId(), DisplayMode.FLYING);
        } else {
            showHandMap(player, view, mapItem);
            activeModes.put(player.getUniqueId(), DisplayMode.HAND);
        }

        player.sendMessage("§a[Hasty] §fMapa gerado! Realize o pagamento.");
    }

    /**
     * Resolves the player by checkout id, or by username when no id is given. A player with a
     * checkout but no active display only has the checkout dropped. Otherwise the current display
     * is replaced by a confirmation in the same mode, and a timer removes it after
     * CONFIRMATION_TICKS.
     */
    public void confirmPayment(String checkoutId, String username) {
        Player player = playerForCheckout(checkoutId, username);
        if (player == null) return;

        UUID playerId = player.getUniqueId();
        DisplayMode mode = activeModes.get(playerId);
        if (mode == null) {
            forgetCheckout(playerId);
            return;
        }

        // Passes false because the checkout is forgotten explicitly right after.
        clearVisual(player, false);
        forgetCheckout(playerId);

        if (mode == DisplayMode.FLYING) {
            List<Entity> confirmationEntities = spawnFlyingDisplay(
                player,
                PaymentConfirmationImage.image(256),
                "§aCompra confirmada");
            activeModes.put(playerId, DisplayMode.FLYING);

            Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> removeFlyingIfCurrent(playerId, confirmationEntities),
                CONFIRMATION_TICKS);
        } else {
            showConfirmationInHand(player);
            activeModes.put(playerId, DisplayMode.HAND);

            // Token captured after showConfirmationInHand has set it, so the timer only restores
            // the hand if no newer hand map has replaced this one.
            UUID token = activeHandDisplays.get(playerId);
            Bukkit.getScheduler().runTaskLater(
                plugin,
                () -> restoreHandIfCurrent(playerId, token),
                CONFIRMATION_TICKS);
        }

        player.sendMessage("§a[Hasty] §fCompra confirmada!");
    }

    /**
     * Places the image 2.5 blocks along the look direction from the eyes, snapped to block
     * coordinates with Y lowered by half a block. Frames fill two columns (base and base plus the
     * right vector) and two rows (baseY and baseY+1). A back row one block further forward faces
     * away from the player and shows horizontally flipped tiles. The returned list contains every
     * frame and the heading.
     */
    private List<Entity> spawnFlyingDisplay(Player player, BufferedImage displayImage, String heading) {
        // Only one floating display per player; an older one is despawned first.
        removeFlyingDisplay(player.getUniqueId());

        BlockFace playerFacing = player.getFacing();
        BlockFace frameFacing = playerFacing.getOppositeFace();

        Location front = player.getEyeLocation().add(player.getLocation().getDirection().multiply(2.5));

        int baseX = (int) Math.floor(front.getX());
        int baseY = (int) Math.floor(front.getY() - 0.5);
        int baseZ = (int) Math.floor(front.getZ());

        // Both vectors are {x, z} offsets in whole blocks for the player's horizontal facing.
        int[] rv = rightVec(playerFacing);
        int[] fv = forwardVec(playerFacing);

        Location[] frontPos = {
            new Location(player.getWorld(), baseX, baseY, baseZ),
            new Location(player.getWorld(), baseX + rv[0], baseY, baseZ + rv[1]),
            new Location(player.getWorld(), baseX, baseY + 1, baseZ),
            new Location(player.getWorld(), baseX + rv[0], baseY + 1, baseZ + rv[1]),
        };

        Location[] backPos = {
            new Location(player.getWorld(), baseX + fv[0], baseY, baseZ + fv[1]),
            new Location(player.getWorld(), baseX + fv[0] + rv[0], baseY, baseZ + fv[1] + rv[1]),
            new Location(player.getWorld(), baseX + fv[0], baseY + 1, baseZ + fv[1]),
            new Location(player.getWorld(), baseX + fv[0] + rv[0], baseY + 1, baseZ + fv[1] + rv[1]),
        };

        // Pixel offsets into the 256-pixel image per position: bottom-left, bottom-right,
        // top-left, top-right. Index 0 (the lower frame at base) takes the lower-left quarter
        // starting at y=128.
        int[][] quadrants = {{0, 128}, {128, 128}, {0, 0}, {128, 0}};

        List<Entity> entities = new ArrayList<>();
        List<MapView> views = new ArrayList<>();

        for (int i = 0; i < frontPos.length; i++) {
            addFrame(player, frontPos[i], frameFacing, entities, views,
                new QRCodeRenderer(displayImage, quadrants[i][0], quadrants[i][1], false));
        }
        for (int i = 0; i < backPos.length; i++) {
            addFrame(player, backPos[i], playerFacing, entities, views,
                new QRCodeRenderer(displayImage, quadrants[i][0], quadrants[i][1], true));
        }

        // Centres the heading over the two columns. For NORTH, rv={1,0} and fv={0,-1} give x =
        // baseX+0.5+0.5 = baseX+1, the edge shared by columns baseX and baseX+1, and z = baseZ.
        // The fv>0 term adds one block when forward points along a positive axis (SOUTH, EAST).
        Location textLoc = new Location(player.getWorld(),
            baseX + rv[0] * 0.5 + Math.abs(rv[0]) * 0.5 + (fv[0] > 0 ? 1 : 0),
            baseY + 2.4,
            baseZ + rv[1] * 0.5 + Math.abs(rv[1]) * 0.5 + (fv[1] > 0 ? 1 : 0));

        TextDisplay td = (TextDisplay) player.getWorld().spawnEntity(textLoc, EntityType.TEXT_DISPLAY);
        td.setText(heading);
        td.setBillboard(Display.Billboard.CENTER);
        td.setShadowed(true);
        // Not persistent, so the heading is not saved with the chunk.
        td.setPersistent(false);

        // Only players online now are hidden here; players who join later are handled by onJoin.
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.hideEntity(plugin, td);
            }
        }

        entities.add(td);
        activeDisplays.put(player.getUniqueId(), entities);

        // Map data is sent one tick later, after the frames spawned in this tick.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            for (MapView view : views) {
                player.sendMap(view);
            }
        }, 1L);

        return entities;
    }

    private void showConfirmationInHand(Player player) {
        MapView view = Bukkit.createMap(player.getWorld());
        for (MapRenderer renderer : view.getRenderers()) view.removeRenderer(renderer);
        view.addRenderer(new QRCodeRenderer(PaymentConfirmationImage.image(128), 0, 0));

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta mapMeta = (MapMeta) mapItem.getItemMeta();
        mapMeta.setMapView(view);
        mapMeta.setDisplayName("§aCompra confirmada");
        mapMeta.setLore(List.of("§7Pagamento aprovado.", "§7Obrigado pela compra!"));
        mapItem.setItemMeta(mapMeta);

        showHandMap(player, view, mapItem);
    }

    /**
     * The map exists only client-side: sendEquipmentChange shows it in the main hand without
     * changing the inventory. The real item is shown again by clearVisual, restoreHandIfCurrent or
     * removeAllDisplays.
     */
    private void showHandMap(Player player, MapView view, ItemStack mapItem) {
        UUID playerId = player.getUniqueId();
        UUID token = UUID.randomUUID();
        activeHandDisplays.put(playerId, token);

        player.sendEquipmentChange(player, EquipmentSlot.HAND, mapItem);

        // The delayed send is skipped if the player left, or if another hand map or a clear has
        // replaced the token in the meantime.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (token.equals(activeHandDisplays.get(playerId)) && player.isOnline()) {
                player.sendMap(view);
            }
        }, 1L);
    }

    /**
     * Each frame gets its own map view holding one tile renderer. The view is added to views so
     * spawnFlyingDisplay can send it to the owner afterwards.
     */
    private void addFrame(Player player, Location pos, BlockFace facing,
                          List<Entity> entities, List<MapView> views, MapRenderer renderer) {
        MapView view = Bukkit.createMap(player.getWorld());
        for (MapRenderer r : view.getRenderers()) view.removeRenderer(r);
        view.addRenderer(renderer);
        views.add(view);

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta mapMeta = (MapMeta) mapItem.getItemMeta();
        mapMeta.setMapView(view);
        mapItem.setItemMeta(mapMeta);

        World world = player.getWorld();
        // Settings are applied in the spawn callback, before the frame is added to the world.
        // Non-persistent frames are not saved with the chunk.
        ItemFrame frame = world.spawn(pos, ItemFrame.class, f -> {
            f.setFacingDirection(facing, true);
            f.setRotation(Rotation.NONE);
            f.setItem(mapItem, false);
            f.setVisible(false);
            f.setInvulnerable(false);
            f.setFixed(true);
            f.setPersistent(false);
        });
        Location loc = frame.getLocation();
        // If the server placed the frame in a different block than requested, it is moved back and
        // its facing is reapplied, so the tiles keep their grid.
        if (loc.getBlockX() != pos.getBlockX() || loc.getBlockY() != pos.getBlockY()
                || loc.getBlockZ() != pos.getBlockZ()) {
            frame.teleport(new Location(world, pos.getBlockX(), pos.getBlockY(), pos.getBlockZ()));
            frame.setFacingDirection(facing, true);
        }

        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player)) {
                other.hideEntity(plugin, frame);
            }
        }

        entities.add(frame);
    }

    /**
     * Right-hand direction for a facing, e.g. NORTH (toward -z) gives +x. Any non-cardinal facing
     * falls back to +x.
     */
    private int[] rightVec(BlockFace facing) {
        switch (facing) {
            case NORTH: return new int[]{1, 0};
            case SOUTH: return new int[]{-1, 0};
            case EAST:  return new int[]{0, 1};
            case WEST:  return new int[]{0, -1};
            default:    return new int[]{1, 0};
        }
    }

    /**
     * Unit step away from the player. Non-cardinal facings get {0, 0}.
     */
    private int[] forwardVec(BlockFace facing) {
        switch (facing) {
            case NORTH: return new int[]{0, -1};
            case SOUTH: return new int[]{0, 1};
            case EAST:  return new int[]{1, 0};
            case WEST:  return new int[]{-1, 0};
            default:    return new int[]{0, 0};
        }
    }

    private void removeFlyingDisplay(UUID playerId) {
        List<Entity> entities = activeDisplays.remove(playerId);
        if (entities != null) entities.forEach(Entity::remove);
    }

    /**
     * Removes the floating entities, shows the real main-hand item again if a fake hand map was
     * active, and drops the mode. The checkout is kept unless forgetCheckout is true.
     */
    private void clearVisual(Player player, boolean forgetCheckout) {
        UUID playerId = player.getUniqueId();
        removeFlyingDisplay(playerId);

        // The real item is re-sent only when a hand display existed, so clearing a player without
        // one sends nothing.
        if (activeHandDisplays.remove(playerId) != null && player.isOnline()) {
            player.sendEquipmentChange(player, EquipmentSlot.HAND, player.getInventory().getItemInMainHand());
        }

        activeModes.remove(playerId);
        if (forgetCheckout) {
            forgetCheckout(playerId);
        }
    }

    private void removeFlyingIfCurrent(UUID playerId, List<Entity> expectedEntities) {
        // Reference comparison: if a new display list has replaced this one, the timer leaves it
        // alone.
        if (activeDisplays.get(playerId) != expectedEntities) return;
        removeFlyingDisplay(playerId);
        activeModes.remove(playerId);
    }

    private void restoreHandIfCurrent(UUID playerId, UUID token) {
        // A null token means no hand map was active when the timer was scheduled, so nothing is
        // restored.
        if (token == null || !token.equals(activeHandDisplays.get(playerId))) return;

        activeHandDisplays.remove(playerId);
        activeModes.remove(playerId);

        Player player = Bukkit.getPlayer(playerId);
        if (player == null) return;
        player.sendEquipmentChange(player, EquipmentSlot.HAND, player.getInventory().getItemInMainHand());
    }

    private void registerCheckout(Player player, String checkoutId) {
        // Null or blank ids, such as the "" from the /qr command, are never registered.
        if (checkoutId == null || checkoutId.isBlank()) return;

        UUID playerId = player.getUniqueId();
        // Drops the player's previous checkout so the two maps stay one-to-one.
        forgetCheckout(playerId);
        checkoutPlayers.put(checkoutId, playerId);
        playerCheckouts.put(playerId, checkoutId);
    }

    private void forgetCheckout(UUID playerId) {
        String checkoutId = playerCheckouts.remove(playerId);
        if (checkoutId != null) {
            // Two-argument remove keeps the entry if the id has since been registered to another
            // player.
            checkoutPlayers.remove(checkoutId, playerId);
        }
    }

    /**
     * Returns null if the checkout id is unknown or its player is offline. The username is only
     * used when the id is null or blank, and only matches an online player with exact name who has
     * an active display.
     */
    private Player playerForCheckout(String checkoutId, String username) {
        if (checkoutId != null && !checkoutId.isBlank()) {
            UUID playerId = checkoutPlayers.get(checkoutId);
            return playerId == null ? null : Bukkit.getPlayer(playerId);
        }

        if (username == null || username.isBlank()) return null;

        Player player = Bukkit.getPlayerExact(username);
        return player != null && activeModes.containsKey(player.getUniqueId()) ? player : null;
    }

    /**
     * Despawns all floating displays, restores the real hand item of every online player with a
     * fake map, and empties all state.
     */
    public void removeAllDisplays() {
        activeDisplays.values().forEach(entities -> entities.forEach(Entity::remove));
        activeDisplays.clear();

        // Iterates over a copy of the keys; the map is cleared afterwards.
        for (UUID playerId : new ArrayList<>(activeHandDisplays.keySet())) {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                player.sendEquipmentChange(player, EquipmentSlot.HAND, player.getInventory().getItemInMainHand());
            }
        }
        activeHandDisplays.clear();
        activeModes.clear();
        checkoutPlayers.clear();
        playerCheckouts.clear();
    }

    @EventHandler
    public void onItemFrameDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) return;
        if (!(event.getDamager() instanceof Player)) return;
        Player player = (Player) event.getDamager();
        List<Entity> entities = activeDisplays.get(player.getUniqueId());
        if (entities != null && entities.contains(event.getEntity())) {
            event.setCancelled(true);
            clearVisual(player, true);
        }
    }

    @EventHandler
    public void onHangingBreak(HangingBreakByEntityEvent event) {
        if (!(event.getEntity() instanceof ItemFrame)) return;
        if (!(event.getRemover() instanceof Player)) return;
        Player player = (Player) event.getRemover();
        List<Entity> entities = activeDisplays.get(player.getUniqueId());
        if (entities != null && entities.contains(event.getEntity())) {
            event.setCancelled(true);
            clearVisual(player, true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        clearVisual(event.getPlayer(), true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        activeDisplays.values().forEach(entities -> entities.forEach(e -> {
            event.getPlayer().hideEntity(plugin, e);
        }));
    }

    @EventHandler
    public void onLeftClick(PlayerAnimationEvent event) {
        var player = event.getPlayer();
        var entities = activeDisplays.get(player.getUniqueId());
        if (entities == null || entities.isEmpty()) return;
        RayTraceResult hit = player.getWorld().rayTraceEntities(
            player.getEyeLocation(), player.getEyeLocation().getDirection(), 5.0, 0.1,
            entities::contains);
        if (hit != null && hit.getHitEntity() != null) {
            clearVisual(player, true);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        clearVisual(event.getEntity(), true);
    }

    @EventHandler
    public void onChunkUnload(ChunkUnloadEvent event) {
        var chunk = event.getChunk();
        var it = activeDisplays.entrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            UUID playerId = entry.getKey();
            List<Entity> entities = entry.getValue();
            boolean inChunk = entities.stream().anyMatch(e ->
                e.getWorld().equals(chunk.getWorld()) &&
                (e.getLocation().getBlockX() >> 4) == chunk.getX() &&
                (e.getLocation().getBlockZ() >> 4) == chunk.getZ());
            if (inChunk) {
                entities.forEach(Entity::remove);
                activeModes.remove(playerId);
                forgetCheckout(playerId);
                it.remove();
            }
        }
    }

    private enum DisplayMode { HAND, FLYING }
}
