// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.entity;

public interface TextDisplay extends Display {
    void setText(String text);
    void setShadowed(boolean shadowed);
}
