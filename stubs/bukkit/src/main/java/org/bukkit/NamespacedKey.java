// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(Plugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }

    @Override
    public String toString() { return namespace + ":" + key; }
}
