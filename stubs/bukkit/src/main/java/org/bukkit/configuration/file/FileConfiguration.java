// Stand-in of the Bukkit/Paper server API, written for this project from its callers; not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() { super(""); }

    public abstract void save(File file) throws IOException;
}
