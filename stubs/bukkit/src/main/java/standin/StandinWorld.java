// Stand-in host of the Minecraft server, written for this project; not the real server.
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** The one world: a flat space holding the spawned entities; players are not among them. */
public final class StandinWorld implements World {
    public final List<StandinEntity> entities = new CopyOnWriteArrayList<>();
    final Host host;
    private int lastEntityId;

    StandinWorld(Host host) { this.host = host; }

    int nextEntityId() { return ++lastEntityId; }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), entity -> {});
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        // The requested class is not honoured: anything but ItemFrame becomes a Text, so
        // clazz.cast throws for other types, where Bukkit spawns the type asked for.
        StandinEntity entity = clazz == ItemFrame.class ? new StandinEntity.Frame(this, location) : new StandinEntity.Text(this, location);
        T typed = clazz.cast(entity);
        function.accept(typed);
        entities.add(entity);
        host.print("[entity] spawned " + entity);
        return typed;
    }

    void remove(StandinEntity entity) {
        if (entities.remove(entity)) host.print("[entity] removed " + entity.getClass().getSimpleName() + " #" + entity.id);
    }

    /** The nearest entity whose block, grown by raySize, the ray meets within maxDistance. */
    @Override
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter) {
        double[] origin = {start.getX(), start.getY(), start.getZ()}, step = {direction.getX(), direction.getY(), direction.getZ()};
        Entity nearest = null;
        double nearestDistance = maxDistance;
        for (StandinEntity entity : entities) {
            if (!filter.test(entity)) continue;
            Location at = entity.getLocation();
            double[] low = {at.getBlockX() - raySize, at.getBlockY() - raySize, at.getBlockZ() - raySize};
            double near = 0, far = nearestDistance;
            for (int axis = 0; axis < 3 && near <= far; axis++) {
                double high = low[axis] + 1 + 2 * raySize;
                if (Math.abs(step[axis]) < 1e-9) {
                    if (origin[axis] < low[axis] || origin[axis] > high) far = -1;
                    continue;
                }
                double t1 = (low[axis] - origin[axis]) / step[axis], t2 = (high - origin[axis]) / step[axis];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            // Hits test the entity's whole block rather than its bounding box as Bukkit does, and
            // the result holds no hit position or face.
            if (near <= far) { nearest = entity; nearestDistance = near; }
        }
        return nearest == null ? null : new RayTraceResult(nearest);
    }

    /** The 16x16 column of blocks x..x+15, z..z+15 (in chunk coordinates x, z). */
    public Chunk chunkAt(int x, int z) {
        return new Chunk() {
            @Override public World getWorld() { return StandinWorld.this; }
            @Override public int getX() { return x; }
            @Override public int getZ() { return z; }
        };
    }
}
