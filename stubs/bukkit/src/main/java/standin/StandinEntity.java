// Stand-in host of the Minecraft server, written for this project; not the real server.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.ItemStack;

/** An entity of the stand-in world; nothing is drawn, so looks and persistence are not kept. */
public class StandinEntity implements Entity {
    final int id;
    final StandinWorld world;
    private final UUID uuid;
    private Location location;

    StandinEntity(StandinWorld world, Location location, UUID uuid) {
        this.world = world;
        this.location = location.clone();
        this.uuid = uuid;
        this.id = world.nextEntityId();
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public boolean teleport(Location location) { this.location = location.clone(); return true; }
    /**
     * Both flags are dropped here; in Bukkit they decide whether the entity is saved with its
     * chunk and whether it takes damage.
     */
    @Override public void setPersistent(boolean persistent) {}
    @Override public void setInvulnerable(boolean invulnerable) {}
    @Override public void remove() { world.remove(this); }

    /** From the yaw: 0 south, 90 west, 180 north, 270 east. */
    @Override
    public BlockFace getFacing() {
        BlockFace[] faces = {BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST};
        return faces[Math.floorMod(Math.round(location.getYaw() / 90f), 4)];
    }

    @Override
    public String toString() { return getClass().getSimpleName() + " #" + id + " at " + location; }

    public static final class Frame extends StandinEntity implements ItemFrame {
        public BlockFace facing = BlockFace.SOUTH;
        public ItemStack item;

        Frame(StandinWorld world, Location location) { super(world, location, UUID.randomUUID()); }

        @Override public boolean setFacingDirection(BlockFace face, boolean force) { facing = face; return true; }
        @Override public BlockFace getFacing() { return facing; }
        /**
         * Rotation, visibility and the fixed flag are ignored here, whereas Bukkit turns the
         * framed item, hides the frame or locks it.
         */
        @Override public void setRotation(Rotation rotation) {}
        @Override public void setItem(ItemStack item, boolean playSound) { this.item = item; }
        @Override public void setVisible(boolean visible) {}
        @Override public void setFixed(boolean fixed) {}

        @Override
        public String toString() { return super.toString() + " facing " + facing + " holding " + item; }
    }

    public static final class Text extends StandinEntity implements TextDisplay {
        public String text;

        Text(StandinWorld world, Location location) { super(world, location, UUID.randomUUID()); }

        @Override
        public void setText(String text) {
            this.text = text;
            world.host.print("[entity] " + this);
        }

        @Override public void setBillboard(Billboard billboard) {}
        @Override public void setShadowed(boolean shadowed) {}

        @Override
        public String toString() { return super.toString() + (text == null ? "" : " '" + text + "'"); }
    }
}
