// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Synchronous tasks run on the main thread between ticks, 20 ticks a second. */
public interface BukkitScheduler {
    void runTask(Plugin plugin, Runnable task);
    void runTaskLater(Plugin plugin, Runnable task, long delayTicks);
    void runTaskAsynchronously(Plugin plugin, Runnable task);
    void runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks);
}
