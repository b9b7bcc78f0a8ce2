// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapView;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender {
    boolean isOnline();
    void hideEntity(Plugin plugin, Entity entity);
    /** Renders the map for this player and sends it. */
    void sendMap(MapView map);
    /** Changes only what this player's client shows; the entity's real equipment stays. */
    void sendEquipmentChange(LivingEntity entity, EquipmentSlot slot, ItemStack item);
    void playSound(Location location, String sound, float volume, float pitch);
    /** hash is the pack's SHA-1, or null; force makes the client disconnect on refusal. */
    void setResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force);
}
