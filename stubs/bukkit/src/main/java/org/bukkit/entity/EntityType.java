// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

public enum EntityType {
    ITEM_FRAME(ItemFrame.class), TEXT_DISPLAY(TextDisplay.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }
}
