// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.persistence;

/** P is the stored type, C the type handed to callers. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = () -> String.class;
    PersistentDataType<Integer, Integer> INTEGER = () -> Integer.class;

    Class<C> getComplexType();
}
