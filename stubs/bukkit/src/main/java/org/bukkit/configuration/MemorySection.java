// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section kept in memory, its keys in insertion order. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final String path;

    protected MemorySection(String path) { this.path = path; }

    @Override public String getCurrentPath() { return path; }

    @Override public Set<String> getKeys(boolean deep) { return getValues(deep).keySet(); }

    /** Deep values hold each section under its own path too, followed by its entries. */
    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((key, value) -> {
            values.put(key, value);
            if (deep && value instanceof ConfigurationSection child) {
                child.getValues(true).forEach((k, v) -> values.put(key + "." + k, v));
            }
        });
        return values;
    }

    @Override public boolean contains(String path) { return get(path) != null; }

    @Override
    public Object get(String path) {
        // An empty path looks up the key "" in this section, unlike Bukkit, where an empty path
        // gives the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    /** A section value is copied; null removes the entry. */
    @Override
    public void set(String path, Object value) {
        if (value instanceof ConfigurationSection section) {
            createSection(path, section.getValues(false));
            return;
        }
        int dot = path.indexOf('.');
        // A null value on a dotted path still creates missing parent sections, unlike Bukkit,
        // which returns without creating any.
        if (dot >= 0) child(path.substring(0, dot)).set(path.substring(dot + 1), value);
        else if (value == null) map.remove(path);
        else map.put(path, value);
    }

    private ConfigurationSection child(String key) {
        return map.get(key) instanceof ConfigurationSection child ? child : createSection(key);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        int dot = path.indexOf('.');
        if (dot >= 0) return child(path.substring(0, dot)).createSection(path.substring(dot + 1));
        MemorySection section = new MemorySection(this.path.isEmpty() ? path : this.path + "." + path);
        map.put(path, section);
        return section;
    }

    /** Nested maps become sections. */
    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) section.createSection(key.toString(), child);
            else section.set(key.toString(), value);
        });
        return section;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override public int getInt(String path) { return getInt(path, 0); }
    @Override public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    @Override public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        // Keeps toString of every non-null element, unlike Bukkit, which keeps only strings and
        // primitive wrappers.
        if (get(path) instanceof List<?> values) for (Object value : values) if (value != null) list.add(value.toString());
        return list;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> list = new ArrayList<>();
        // Keeps only numbers, unlike Bukkit, which also parses strings such as "5" and converts
        // characters.
        if (get(path) instanceof List<?> values) for (Object value : values) if (value instanceof Number n) list.add(n.intValue());
        return list;
    }

    /** Plain nested maps, lists and scalars, for a YAML dump. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((key, value) -> result.put(key, value instanceof MemorySection child ? child.toMap() : value));
        return result;
    }
}
