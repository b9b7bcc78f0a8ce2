// Stand-in host of the Minecraft server, written for this project; not the real server.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

/** A connected player; it keeps what its client was shown, and the host prints it. */
public final class StandinPlayer extends StandinEntity implements Player {
    public final List<String> messages = new CopyOnWriteArrayList<>();
    public final Set<Entity> hidden = ConcurrentHashMap.newKeySet();
    public final StandinInventory inventory = new StandinInventory(null, 36, "Inventory");
    /** What the client shows in the main hand, as last sent; null before any change. */
    public volatile ItemStack shownInHand;
    public volatile Inventory openInventory;
    public volatile String resourcePack;
    volatile boolean online = true;
    private final String name;
    private final Host host;

    StandinPlayer(Host host, String name) {
        super(host.world, new Location(host.world, 0.5, 64, 0.5, 180, 0),
            UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.host = host;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return online; }
    @Override public StandinInventory getInventory() { return inventory; }

    @Override
    public Location getEyeLocation() {
        Location at = getLocation();
        return new Location(world, at.getX(), at.getY() + 1.62, at.getZ(), at.getYaw(), at.getPitch());
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        host.print("[chat " + name + "] " + message);
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        hidden.add(entity);
        host.print("[entity] #" + ((StandinEntity) entity).id + " hidden from " + name);
    }

    @Override
    public void sendMap(MapView map) {
        try {
            host.print("[map " + name + "] map #" + map.getId() + " written to " + ((StandinMap) map).render(this, host.mapDir()));
        } catch (IOException e) {
            host.print("[map " + name + "] map #" + map.getId() + " not written: " + e);
        }
    }

    @Override
    public void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item) {
        // Entity and slot are ignored: any change is recorded as this player's own main hand,
        // while Bukkit shows the item in that slot of the given entity.
        shownInHand = item;
        host.print("[hand " + name + "] " + item);
    }

    @Override
    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        host.print("[menu " + name + "] " + inventory);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        // Only the sound name is kept; location, volume and pitch are dropped, which Bukkit uses
        // to place and shape the sound.
        host.print("[sound " + name + "] " + sound);
    }

    @Override
    public void setResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        resourcePack = id + " " + url + " sha1=" + (hash == null ? "none" : HexFormat.of().formatHex(hash)) + " prompt='" + prompt + "' required=" + force;
        host.print("[resource pack " + name + "] " + resourcePack);
    }
}
