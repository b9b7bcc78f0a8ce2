package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HastyPluginTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheBundledFilesAndStopRestoresDisplays() throws Exception {
        TestServer server = new TestServer(dir, null);
        try (InputStream bundled = getClass().getResourceAsStream("/settings.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(server.data.resolve("settings.yml")));
        }
        server.input("/qr Pix");
        assertEquals(Material.FILLED_MAP, server.player.shownInHand.getType());
        server.close();
        assertEquals(Material.AIR, server.player.shownInHand.getType());
    }
}
