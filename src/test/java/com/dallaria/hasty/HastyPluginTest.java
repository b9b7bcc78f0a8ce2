package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinInventory;

class HastyPluginTest {
    @TempDir
    Path dir;

    @Test
    void startWritesTheBundledFilesAndStopRestoresDisplays() throws Exception {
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
        server.close();
        assertEquals(Material.AIR, server.player.shownInHand.getType());
    }
}
