/*
 * Drives the plug-in's QR payment displays through TestServer, typing lines as Steve and then
 * checking his hand item, the world's entity list and the map PNGs the host writes. In hand mode
 * the plug-in shows a named map in the hand. In flying mode it spawns eight item frames plus one
 * text entity, and hides them from every other player. Two tests start a local HTTP store and run
 * the /loja flow until the purchase is confirmed. Other tests check which events clear a display
 * and how a confirmation finds its player.
 */
package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallaria.hasty.payment.Payments;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Material;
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
    /**
     * JUnit gives each test a fresh directory, so settings.yml, plugin data and map PNGs never
     * carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Fails with a NullPointerException when nothing is shown in the hand, so call it only while a
     * display is up.
     */
    static String handName(StandinPlayer player) {
        return player.shownInHand.getItemMeta().getDisplayName();
    }

    /**
     * Returns the world's own list rather than a copy, so a later read sees later spawns and
     * removals.
     */
    List<StandinEntity> entities(TestServer server) {
        return server.host.world.entities;
    }

    @Test
    void handModeShowsTheQrCodeMapInTheHand() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            server.input("/qr");
            // Without any text the command only sends its usage line.
            assertEquals("§c[Hasty] §fUso: /qr <texto>", server.lastMessage());
            server.input("/qr Pix 123", "wait 3");
            assertEquals("§aPagamento via Pix", handName(server.player));
            // The hand map is the first map created, and its PNG must decode back to exactly the
            // typed text.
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
            // Index 8 is the text entity because it is spawned after all eight frames; the test
            // relies on that spawn order.
            assertEquals("§aPague com Pix", ((StandinEntity.Text) wall.get(8)).text);
            // Every wall entity is hidden from the other player, while the owner hides nothing.
            assertTrue(alex.hidden.containsAll(wall));
            assertTrue(server.player.hidden.isEmpty());
            assertNull(server.player.shownInHand);
            // Map 1 is the unused hand map; 2..5 are the front quadrants, 6..9 the same mirrored.
            BufferedImage front = ImageIO.read(server.map(2)), back = ImageIO.read(server.map(6));
            // Each front pixel must equal the back pixel at the same row and mirrored column; for
            // example, front x 0 matches back x 127.
            for (int x = 0; x < 128; x++) for (int y = 0; y < 128; y++) assertEquals(front.getRGB(x, y), back.getRGB(127 - x, y));
        }
    }

    @Test
    void displaysAreClearedOnlyByTheirOwnersActions() throws Exception {
        try (TestServer server = new TestServer(dir, "qrcodemode: flying_mode\n")) {
            StandinPlayer alex = server.sync(() -> server.host.join("Alex"));
            server.input("/qr Pix");
            // The first spawned frame is the target of the damage and break events below.
            StandinEntity frame = entities(server).get(0);

            EntityDamageByEntityEvent byAlex = new EntityDamageByEntityEvent(alex, frame);
            server.sync(() -> { server.host.callEvent(byAlex); return null; });
            // Damage by a player who does not own the wall is neither cancelled nor allowed to
            // clear it.
            assertFalse(byAlex.isCancelled());
            assertEquals(9, entities(server).size());
            // Unloading chunk (5, 5) leaves the wall in place; the loop below unloads the wall's
            // own chunk.
            server.sync(() -> { server.host.callEvent(new ChunkUnloadEvent(server.host.world.chunkAt(5, 5))); return null; });
            assertEquals(9, entities(server).size());

            EntityDamageByEntityEvent bySteve = new EntityDamageByEntityEvent(server.player, frame);
            server.sync(() -> { server.host.callEvent(bySteve); return null; });
            // When the owner hits a frame, the event is cancelled and the whole display is
            // removed.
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
                        // A shift right by 4 turns block coordinates into chunk coordinates and
                        // rounds down for negative values, so block x -3 gives chunk -1.
                        case "chunk" -> server.host.callEvent(new ChunkUnloadEvent(server.host.world.chunkAt(
                            first.getLocation().getBlockX() >> 4, first.getLocation().getBlockZ() >> 4)));
                        default -> {
                            // A player who joins while the wall exists must also get every wall
                            // entity hidden.
                            StandinPlayer bob = server.host.join("Bob");
                            assertTrue(bob.hidden.containsAll(entities(server)));
                            server.host.quit(server.player);
                        }
                    }
                    return null;
                });
                // The case name is the failure message, so a failure shows which way of clearing
                // broke.
                assertTrue(entities(server).isEmpty(), clear);
            }
        }
    }

    /** A store whose checkout c1 is paid at once; it lies among the tests alone. */
    static HttpServer paidStore() throws Exception {
        // Port 0 lets the system pick a free port; paidCheckout reads it back from getAddress().
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/v2/plugin/checkout", exchange -> {
            // A POST creates checkout c1, and any other request reports c1 as paid, so the first
            // status check already confirms the payment.
            byte[] body = (exchange.getRequestMethod().equals("POST") ? "{\"checkoutId\":\"c1\",\"pixPayload\":\"pix c1\"}"
                : "{\"checkoutId\":\"c1\",\"status\":\"paid\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }

    /**
     * Points api_url at the local store and needs a credential in settings. The clicks in the
     * store menu must end in a checkout that the store then reports as paid.
     */
    TestServer paidCheckout(String mode, HttpServer http) throws Exception {
        TestServer server = new TestServer(dir, "qrcodemode: " + mode + "\nserver_credential: hy-test\napi_url: http://localhost:"
            + http.getAddress().getPort() + "\n");
        server.input("/loja", "click 11", "click 15", "click 23");
        // The confirmation comes after HTTP round trips, so it is polled every 50 ms for up to 10
        // seconds.
        TestServer.await(() -> server.player.messages.contains("§a[Hasty] §fCompra confirmada!"), 10);
        assertTrue(server.sync(() -> server.plugin.getCart().cart(server.player).items().isEmpty()));
        return server;
    }

    @Test
    void paidCheckoutShowsTheConfirmationInTheHandFor300Ticks() throws Exception {
        HttpServer http = paidStore();
        try (TestServer server = paidCheckout("hand_mode", http)) {
            assertEquals("§aCompra confirmada", handName(server.player));
            // Together with the wait of 15 below, these waits bracket 300: the display is still
            // there after 290 and gone after 305.
            server.input("wait 290");
            assertEquals("§aCompra confirmada", handName(server.player));
            server.input("wait 15");
            assertEquals(Material.AIR, server.player.shownInHand.getType());
        } finally {
            // Stopping with no delay frees the port even when an assertion failed.
            http.stop(0);
        }
    }

    @Test
    void paidCheckoutShowsTheConfirmationWallFor300Ticks() throws Exception {
        HttpServer http = paidStore();
        try (TestServer server = paidCheckout("flying_mode", http)) {
            assertEquals(9, entities(server).size());
            assertEquals("§aCompra confirmada", ((StandinEntity.Text) entities(server).get(8)).text);
            server.input("wait 305");
            assertTrue(entities(server).isEmpty());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void confirmationFindsThePlayerByCheckoutIdElseByNameWithADisplay() throws Exception {
        try (TestServer server = new TestServer(dir, null)) {
            StandinPlayer alex = server.sync(() -> server.host.join("Alex"));
            // A separate Payments built on the host thread, apart from the one the plug-in uses
            // itself.
            Payments payments = server.sync(() -> new Payments(server.plugin));
            server.sync(() -> {
                payments.generateQr(server.player, "c1", "pix c1");
                // An unknown id never falls back to the name, and a name finds no player without a display.
                payments.confirmPayment("c2", "Steve");
                payments.confirmPayment("", "Alex");
                assertEquals("§aPagamento via Pix", handName(server.player));
                assertNull(alex.shownInHand);
                // A known checkout id wins over the name: c1 reaches Steve although Alex is named.
                payments.confirmPayment("c1", "Alex");
                assertEquals("§aCompra confirmada", handName(server.player));

                payments.generateQr(server.player, "pix sem checkout");
                // A null id falls back to the name, and Steve has a display, so he gets the
                // confirmation message checked below.
                payments.confirmPayment(null, "Steve");
                return null;
            });
            assertEquals("§a[Hasty] §fCompra confirmada!", server.lastMessage());
        }
    }
}
