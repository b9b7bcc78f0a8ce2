/*
 * Starts the plug-in in a TestServer and checks the files it writes at startup, the texture pack
 * sent on join, and the settings rules. A null settings text keeps the bundled settings.yml, a
 * third argument sets the Bukkit version, and closing the server runs onDisable.
 */
package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallaria.hasty.config.SettingsManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinInventory;
import standin.StandinPlayer;

class HastyPluginTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheBundledFilesAndStopRestoresDisplays() throws Exception {
        // With no settings given, settings.yml and loja.yml must be written exactly as bundled.
        TestServer server = new TestServer(dir, null);
        for (String name : new String[]{"settings.yml", "loja.yml"}) {
            try (InputStream bundled = getClass().getResourceAsStream("/" + name)) {
                assertEquals(new String(bundled.readAllBytes()), Files.readString(server.data.resolve(name)));
            }
        }
        server.input("/loja");
        assertEquals("§2Loja", ((StandinInventory) server.player.openInventory).title);
        server.input("/qr Pix");
        assertEquals(Material.FILLED_MAP, server.player.shownInHand.getType());
        // close disables the plug-in, whose removeAllDisplays empties the hand that showed the QR
        // map.
        server.close();
        assertEquals(Material.AIR, server.player.shownInHand.getType());
    }

    @Test
    void configuredTexturePackIsSentToJoiningPlayers() throws Exception {
        String settings = """
            texturepack:
              enabled: true
              url: https://packs.example/hasty.zip
              sha1: 00112233445566778899aabbccddeeff00112233
              prompt: Aceite o pacote
              required: true
            """;
        try (TestServer server = new TestServer(dir, settings)) {
            // The uuid is blank, so it is derived from the url, giving 36 hex-and-dash characters;
            // the sha1 text is sent as hex.
            assertTrue(server.player.resourcePack.matches("[-0-9a-f]{36} https://packs.example/hasty.zip "
                + "sha1=00112233445566778899aabbccddeeff00112233 prompt='Aceite o pacote' required=true"), server.player.resourcePack);
            // Once the pack is cleared, a newly joining player is sent nothing.
            server.sync(() -> { server.plugin.getSettings().clearTexturePack(); return null; });
            StandinPlayer alex = server.sync(() -> server.host.join("Alex"));
            assertNull(alex.resourcePack);
        }
        // Before 1.21.4 the server cannot use the pack.
        try (TestServer server = new TestServer(dir.resolve("1.21.3"), settings, "1.21.3-R0.1-SNAPSHOT")) {
            // In 1.21.3 the patch 3 is below 4, so supportsResourcePack is false and onJoin
            // returns early; a fresh directory keeps the first run's files out of this run.
            assertNull(server.player.resourcePack);
        }
    }

    @Test
    void settingsRules() throws Exception {
        // A blank server_credential falls back to secret_key, trailing slashes are cut from
        // api_url, and port 70000 is capped at 65535.
        String settings = "server_credential: \"\"\nsecret_key: hy-antiga\napi_url: http://localhost:1//\nresourcepack_port: 70000\n";
        try (TestServer server = new TestServer(dir, settings)) {
            SettingsManager manager = server.plugin.getSettings();
            assertEquals("hy-antiga", manager.getSecretKey());
            assertEquals("http://localhost:1", manager.getApiUrl());
            assertEquals(65535, manager.getResourcePackPort());
            // Once server_credential is set it wins over secret_key, and port 0 is raised to 1.
            Files.writeString(server.data.resolve("settings.yml"), "server_credential: hy-nova\nsecret_key: hy-antiga\nresourcepack_port: 0\n");
            manager.reload();
            assertEquals("hy-nova", manager.getSecretKey());
            assertEquals(1, manager.getResourcePackPort());

            // setTexturePack writes settings.yml, so after the reload the pack is enabled and the
            // credential is still there.
            manager.setTexturePack("https://packs.example/p.zip", "ab", "", "", false);
            manager.reload();
            assertTrue(manager.isTexturePackEnabled());
            assertEquals("https://packs.example/p.zip", manager.getTexturePackUrl());
            assertEquals("hy-nova", manager.getSecretKey());
            // Clearing the pack disables it and empties its url.
            manager.clearTexturePack();
            manager.reload();
            assertFalse(manager.isTexturePackEnabled());
            assertEquals("", manager.getTexturePackUrl());
        }
    }
}
