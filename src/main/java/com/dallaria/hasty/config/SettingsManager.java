/*
 * Loads settings.yml from the plugin data folder and serves typed values with defaults. reload
 * copies the bundled default file when none exists and then parses the file; the constructor calls
 * it, so config is set once construction finishes. Getters read only the in-memory configuration,
 * so edits to the file take effect after the next reload. The two texture pack writers update the
 * texturepack section and save the whole configuration at once, logging a warning instead of
 * throwing if the write fails.
 */
package com.dallaria.hasty.config;

import com.dallaria.hasty.HastyPlugin;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class SettingsManager {

    private final HastyPlugin plugin;
    private File file;
    private FileConfiguration config;

    public SettingsManager(HastyPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        file = new File(plugin.getDataFolder(), "settings.yml");

        if (!file.exists()) {
            try {
                // With replace set to false an existing file is never overwritten; if the jar has
                // no bundled copy, the IllegalArgumentException is swallowed and loading goes on
                // without a file.
                plugin.saveResource("settings.yml", false);
            } catch (IllegalArgumentException ignored) {
            }
        }

        config = YamlConfiguration.loadConfiguration(file);
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public String getQrCodeMode() {
        return config.getString("qrcodemode", "hand_mode");
    }

    /**
     * Tries server_credential first and falls back to secret_key only when the first is blank;
     * with neither set it returns "", which HastyHttpClient rejects.
     */
    public String getSecretKey() {
        String credential = config.getString("server_credential", "");
        // Fall back to the legacy key name
        if (credential.isBlank()) credential = config.getString("secret_key", "");
        return credential;
    }

    public String getApiUrl() {
        return config.getString("api_url", "https://api.shop.example").replaceAll("/+$", "");
    }

    public String getResourcePackPublicUrl() {
        return config.getString("resourcepack_public_url", "").replaceAll("/+$", "");
    }

    public int getResourcePackPort() {
        // Clamps to the valid port range: 0 becomes 1 and 70000 becomes 65535.
        return Math.max(1, Math.min(65535, config.getInt("resourcepack_port", 8123)));
    }

    public boolean isTexturePackEnabled() {
        return config.getBoolean("texturepack.enabled", false);
    }

    public String getTexturePackUrl() {
        return config.getString("texturepack.url", "");
    }

    public String getTexturePackSha1() {
        return config.getString("texturepack.sha1", "");
    }

    public String getTexturePackUuid() {
        return config.getString("texturepack.uuid", "");
    }

    public String getTexturePackPrompt() {
        return config.getString("texturepack.prompt", "");
    }

    public boolean isTexturePackRequired() {
        return config.getBoolean("texturepack.required", false);
    }

    /**
     * Always marks the pack enabled, and save rewrites the whole file from the in-memory
     * configuration, not just this section.
     */
    public void setTexturePack(String url, String sha1, String uuid, String prompt, boolean required) {
        config.set("texturepack.enabled", true);
        config.set("texturepack.url", url);
        config.set("texturepack.sha1", sha1);
        config.set("texturepack.uuid", uuid);
        config.set("texturepack.prompt", prompt);
        config.set("texturepack.required", required);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save texturepack settings: " + e);
        }
    }

    /**
     * Writes the same values the getters use as defaults, so a cleared pack reads the same as one
     * never set.
     */
    public void clearTexturePack() {
        config.set("texturepack.enabled", false);
        config.set("texturepack.url", "");
        config.set("texturepack.sha1", "");
        config.set("texturepack.uuid", "");
        config.set("texturepack.prompt", "");
        config.set("texturepack.required", false);
        try {
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to clear texturepack settings: " + e);
        }
    }

}
