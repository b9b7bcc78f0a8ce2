package com.dallaria.hasty.config;

/** The server's Minecraft version, read from a Bukkit version such as "1.21.4-R0.1-SNAPSHOT". */
public final class McVersion {
    private final int minor;
    private final int patch;

    public McVersion(String bukkitVersion) {
        // "1.21.4-R0.1-SNAPSHOT" gives minor 21 and patch 4; "1.21" gives patch 0.
        String[] parts = bukkitVersion.split("-")[0].split("\\.");
        this.minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        this.patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    /**
     * True from 1.21.4 on, the first version whose item meta has CustomModelDataComponent strings,
     * which the texture pack's models are selected by.
     */
    public boolean supportsResourcePack() {
        return minor > 21 || (minor == 21 && patch >= 4);
    }
}
