/*
 * Runs the plug-in in a TestServer pointed at a local StoreServer that serves a queue file, then
 * judges fulfillment delivery by the store's request log and the joined player's inventory. The
 * cases are a plain delivery, a rejected command that halts the run, a main-thread stall longer
 * than the worker's wait, a stale journal claim, an unreadable journal, and the HTTP client's
 * credential check and headers. Tests that call start share the store field, which stopStore shuts
 * down after each test.
 */
package com.dallaria.hasty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallaria.hasty.config.HastyHttpClient;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.store.StoreServer;

class FulfillmentTest {
    /**
     * Used as playerUuid in both the queued fulfillment and the journalled one.
     */
    static final String STEVE = "5627dd98-e6be-3c21-b8a8-e92344183641";

    /**
     * JUnit gives each test a new directory, which serves as the server root; the plug-in's data
     * folder is plugins/Hasty under it.
     */
    @TempDir
    Path dir;
    /**
     * Stays null in tests that never call start, hence the check in stopStore.
     */
    StoreServer store;

    @AfterEach
    void stopStore() {
        if (store != null) store.stop();
    }

    /** The store replacement with one queued fulfillment for Steve, and the plug-in pointed at it. */
    TestServer start(String... commands) throws Exception {
        // With start("a", "b") the queue holds one fulfillment f1 whose commands are ["a","b"];
        // the join places the "," between the quoted commands.
        Path queue = dir.resolve("queue.json");
        Files.writeString(queue, "[{\"fulfillmentId\":\"f1\",\"playerName\":\"Steve\",\"playerUuid\":\"" + STEVE
            + "\",\"commands\":[\"" + String.join("\",\"", commands) + "\"]}]");
        // Port 0 lets the store take a free port, read back through store.port() for api_url;
        // hy-test is both the credential the store accepts and the one the settings send.
        store = StoreServer.start(0, "hy-test", queue);
        return new TestServer(dir, "server_credential: hy-test\napi_url: http://localhost:" + store.port() + "\n");
    }

    /**
     * Counts the lines of the store's log that contain the text, such as a status report body or a
     * "-> 409" answer.
     */
    long count(String text) {
        return store.log.stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void queuedFulfillmentIsDeliveredToTheOnlinePlayer() throws Exception {
        try (TestServer server = start("give {player} diamond 2")) {
            // Waits, up to the given limit, until the store has logged exactly one succeeded
            // report.
            TestServer.await(() -> count("{\"status\":\"succeeded\"}") == 1, 10);
            // {player} is replaced by the player's name, so both diamonds land in the first slot.
            assertEquals("DIAMOND x2", server.player.inventory.getItem(0).toString());
        }
    }

    @Test
    void aFailedCommandStopsTheRunAndSucceededOnesAreNotRepeated() throws Exception {
        try (TestServer server = start("give {player} emerald 1", "desconhecido {uuid}", "give {player} diamond 1")) {
            // The run ends pending rather than succeeded, and waiting for two such reports gives
            // the worker a second attempt.
            TestServer.await(() -> count("{\"status\":\"pending\"}") == 2, 15);
            // Both reports carry the same results: position 0 succeeded and position 1 was
            // rejected, with position 2 absent because the run stopped.
            assertEquals(2, count("{\"snapshotId\":\"f1\",\"position\":0,\"status\":\"succeeded\"},"
                + "{\"snapshotId\":\"f1\",\"position\":1,\"status\":\"failed\",\"errorCode\":\"command_rejected\"}]"));
            // A single emerald shows that the second attempt skipped the command that had already
            // succeeded, and the empty slot 1 shows the diamond command never ran.
            assertEquals("EMERALD", server.player.inventory.getItem(0).toString());
            assertNull(server.player.inventory.getItem(1));
        }
    }

    @Test
    void aCommandQueuedWhileTheMainThreadLagsPastTheWaitRunsOnce() throws Exception {
        try (TestServer server = start("give {player} diamond 1")) {
            // The worker claims at 2 s and gives up waiting at 12 s, before the main thread is back.
            server.sync(() -> { Thread.sleep(15_000); return null; });
            TestServer.await(() -> count("{\"status\":\"succeeded\"}") == 1, 15);
            // One diamond and an empty second slot show the command ran only once after the main
            // thread came back.
            assertEquals("DIAMOND", server.player.inventory.getItem(0).toString());
            assertNull(server.player.inventory.getItem(1));
        }
    }

    @Test
    void staleClaimIsDroppedAndItsSucceededCommandsStaySkipped() throws Exception {
        // The journal holds an unfinished claim of f9 with token "antigo", whose command s:0
        // already succeeded; succeeded entries are written as snapshotId:position.
        Path journal = Files.createDirectories(dir.resolve("plugins/Hasty")).resolve("fulfillment-journal.json");
        Files.writeString(journal, "{\"fulfillmentId\":\"f9\",\"claimToken\":\"antigo\",\"playerName\":\"Steve\",\"playerUuid\":\"" + STEVE
            + "\",\"commands\":[{\"snapshotId\":\"s\",\"position\":0,\"command\":\"give {player} diamond 1\"},"
            + "{\"snapshotId\":\"s\",\"position\":1,\"command\":\"give {player} emerald 1\"}],\"succeeded\":[\"s:0\"]}");
        try (TestServer server = start("give {player} emerald 1")) {
            // The store answers the old claim with 409, and the journal checks below show the
            // claim was then dropped.
            TestServer.await(() -> count("-> 409") == 1, 10);
            TestServer.await(() -> count("{\"status\":\"succeeded\"}") == 1, 10);
            String saved = Files.readString(journal);
            // A dropped claim is saved with an empty claimToken.
            assertTrue(saved.contains("\"claimToken\":\"\""), saved);
            // s:1 ran and was recorded beside the kept s:0, and f1:0 is the queued fulfillment's
            // only command.
            assertTrue(saved.contains("\"s:0\"") && saved.contains("\"s:1\"") && saved.contains("\"f1:0\""), saved);
            // Two emeralds, one from s:1 and one from f1, and no diamond confirm that s:0 was not
            // run again.
            assertEquals("EMERALD", server.player.inventory.getItem(0).toString());
            assertEquals("EMERALD", server.player.inventory.getItem(1).toString());
            assertNull(server.player.inventory.getItem(2));
        }
    }

    @Test
    void unreadableJournalLeavesThePluginRunningWithoutTheWorker() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Hasty"));
        // This text is not valid JSON, so the worker refuses to start.
        Files.writeString(dir.resolve("plugins/Hasty/fulfillment-journal.json"), "{quebrado");
        List<String> log = new CopyOnWriteArrayList<>();
        // Collects every message logged to the "Hasty" logger so the startup error can be matched.
        Handler handler = new Handler() {
            @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        Logger.getLogger("Hasty").addHandler(handler);
        // A null settings text leaves the bundled settings.yml in place.
        try (TestServer server = new TestServer(dir, null)) {
            // The message is the worker's exception text followed by the suffix that onEnable
            // adds.
            assertTrue(log.contains("Fulfillment journal is unreadable; refusing to execute commands. Fulfillment delivery is disabled."), log.toString());
            // /qr still shows a map, so the rest of the plug-in started despite the failed worker.
            server.input("/qr Pix");
            assertEquals(Material.FILLED_MAP, server.player.shownInHand.getType());
        } finally {
            // Removing the handler keeps it from collecting messages in later tests.
            Logger.getLogger("Hasty").removeHandler(handler);
        }
    }

    @Test
    void apiClientNeedsAHyCredentialAndSendsItsHeaders() throws Exception {
        List<Headers> requests = new CopyOnWriteArrayList<>();
        // A bare HTTP server on a free port that records each request's headers and answers 204
        // with no body.
        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        http.createContext("/", exchange -> { requests.add(exchange.getRequestHeaders()); exchange.sendResponseHeaders(204, -1); exchange.close(); });
        http.start();
        String url = "api_url: http://localhost:" + http.getAddress().getPort() + "\n";
        try (TestServer server = new TestServer(dir, "server_credential: sem-prefixo\n" + url);
             HastyHttpClient client = new HastyHttpClient(server.plugin)) {
            // A credential like "sem-prefixo" makes post throw before any request leaves, which
            // the empty request list confirms.
            assertThrows(IllegalStateException.class, () -> client.post("/v2/plugin/checkout", "{}", "chave-1"));
            assertTrue(requests.isEmpty());

            Files.writeString(server.data.resolve("settings.yml"), "server_credential: hy-test\n" + url);
            // The client was built before the reload, yet its next post sends the new credential.
            server.plugin.getSettings().reload();
            assertEquals(204, client.post("/v2/plugin/checkout", "{}", "chave-1").statusCode());
            Headers headers = requests.get(requests.size() - 1);
            // The headers are checked on the last recorded request.
            assertEquals("Bearer hy-test", headers.getFirst("Authorization"));
            assertEquals("Hasty-Minecraft/2.0.0", headers.getFirst("User-Agent"));
            assertEquals("chave-1", headers.getFirst("Idempotency-Key"));
        } finally {
            http.stop(0);
        }
    }
}
