// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

public interface Display extends Entity {
    void setBillboard(Billboard billboard);

    enum Billboard { CENTER }
}
