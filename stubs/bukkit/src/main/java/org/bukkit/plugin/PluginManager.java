// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Each public method of the listener marked @EventHandler receives the events of its one parameter's type. */
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
}
