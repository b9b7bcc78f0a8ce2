// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** damager hits entity. */
public class EntityDamageByEntityEvent extends CancellableEvent {
    private final Entity damager, entity;

    public EntityDamageByEntityEvent(Entity damager, Entity entity) { this.damager = damager; this.entity = entity; }

    public Entity getDamager() { return damager; }
    public Entity getEntity() { return entity; }
}
