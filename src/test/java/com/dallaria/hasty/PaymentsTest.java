package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.block.BlockFace;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinEntity;
import standin.StandinPlayer;

class PaymentsTest {
    @TempDir
    Path dir;

    static String handName(StandinPlayer player) {
        return player.shownInHand.getItemMeta().getDisplayName();
    }

    List<StandinEntity> entities(TestServer server) {
        return server.host.world.entities;
    }

    @Test
    void handModeShowsTheQrCodeMapInTheHand() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            server.input("/qr");
            assertEquals("§c[Hasty] §fUso: /qr <texto>", server.lastMessage());
            server.input("/qr Pix 123", "wait 3");
            assertEquals("§aPagamento via Pix", handName(server.player));
            assertEquals("Pix 123", TestServer.decodeMap(server.map(1)));
            assertTrue(entities(server).isEmpty());
        }
    }

    @Test
    void flyingModeBuildsAMirroredWallSeenOnlyByItsOwner() throws Exception {
        try (TestServer server = new TestServer(dir, "qrcodemode: flying_mode\n")) {
            StandinPlayer alex = server.sync(() -> server.host.join("Alex"));
            server.input("/qr Pix 123", "wait 3");
            List<StandinEntity> wall = entities(server);
            assertEquals(8, wall.stream().filter(e -> e instanceof StandinEntity.Frame).count());
            // Steve looks north: the front faces him (south), the back faces north.
            assertEquals(4, wall.stream().filter(e -> e instanceof StandinEntity.Frame f && f.facing == BlockFace.SOUTH).count());
            assertEquals("§aPague com Pix", ((StandinEntity.Text) wall.get(8)).text);
            assertTrue(alex.hidden.containsAll(wall));
            assertTrue(server.player.hidden.isEmpty());
            assertNull(server.player.shownInHand);
            // Map 1 is the unused hand map; 2..5 are the front quadrants, 6..9 the same mirrored.
            BufferedImage front = ImageIO.read(server.map(2)), back = ImageIO.read(server.map(6));
            for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) assertEquals(front.getRGB(x, y), back.getRGB(127 - x, y));
        }
    }

    @Test
    void displaysAreClearedOnlyByTheirOwnersActions() throws Exception {
        try (TestServer server = new TestServer(dir, "qrcodemode: flying_mode\n")) {
            StandinPlayer alex = server.sync(() -> server.host.join("Alex"));
            server.input("/qr Pix");
            StandinEntity frame = entities(server).get(0);

            EntityDamageByEntityEvent byAlex = new EntityDamageByEntityEvent(alex, frame);
            server.sync(() -> { server.host.callEvent(byAlex); return null; });
            assertFalse(byAlex.isCancelled());
            assertEquals(9, entities(server).size());
            server.sync(() -> { server.host.callEvent(new ChunkUnloadEvent(server.host.world.chunkAt(5, 5))); return null; });
            assertEquals(9, entities(server).size());

            EntityDamageByEntityEvent bySteve = new EntityDamageByEntityEvent(server.player, frame);
            server.sync(() -> { server.host.callEvent(bySteve); return null; });
            assertTrue(bySteve.isCancelled());
            assertTrue(entities(server).isEmpty());

            server.input("/qr Pix");
            HangingBreakByEntityEvent broken = new HangingBreakByEntityEvent(entities(server).get(0), server.player);
            server.sync(() -> { server.host.callEvent(broken); return null; });
            assertTrue(broken.isCancelled());
            assertTrue(entities(server).isEmpty());

            // A left click at the wall (hit), death, the wall's chunk unloading, quitting.
            for (String clear : List.of("hit", "death", "chunk", "quit")) {
                server.input("/qr Pix");
                StandinEntity first = entities(server).get(0);
                server.sync(() -> {
                    switch (clear) {
                        case "hit" -> server.host.hit(server.player);
                        case "death" -> server.host.callEvent(new PlayerDeathEvent(server.player));
                        case "chunk" -> server.host.callEvent(new ChunkUnloadEvent(server.host.world.chunkAt(
                            first.getLocation().getBlockX() >> 4, first.getLocation().getBlockZ() >> 4)));
                        default -> {
                            StandinPlayer bob = server.host.join("Bob");
                            assertTrue(bob.hidden.containsAll(entities(server)));
                            server.host.quit(server.player);
                        }
                    }
                    return null;
                });
                assertTrue(entities(server).isEmpty(), clear);
            }
        }
    }
}
