// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.event;

/** Handed to every registered @EventHandler method whose parameter type it fits. */
public abstract class Event {}
