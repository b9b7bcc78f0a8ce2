// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public interface World {
    Entity spawnEntity(Location location, EntityType type);
    /** The function configures the entity before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);
    RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<? super Entity> filter);
}
