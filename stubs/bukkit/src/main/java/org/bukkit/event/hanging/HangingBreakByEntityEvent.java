// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.event.CancellableEvent;

/** remover breaks the hanging entity (an item frame). */
public class HangingBreakByEntityEvent extends CancellableEvent {
    private final Entity entity, remover;

    public HangingBreakByEntityEvent(Entity entity, Entity remover) { this.entity = entity; this.remover = remover; }

    public Entity getEntity() { return entity; }
    public Entity getRemover() { return remover; }
}
