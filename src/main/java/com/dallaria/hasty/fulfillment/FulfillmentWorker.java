/*
 * Polls the fulfillments endpoint on one daemon thread, claims one fulfillment at a time, runs its
 * commands on the server main thread and posts a result for each command. A JSON journal on disk
 * holds the open claim and a set of "snapshotId:position" keys for commands that succeeded. The
 * journal is written after claiming and after each successful command, so a restart resumes the
 * claim and skips work already done. Failed ticks push the next attempt back exponentially. The
 * constructor reads the journal and throws if the file exists but cannot be parsed.
 */
package com.dallaria.hasty.fulfillment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.dallaria.hasty.HastyPlugin;
import com.dallaria.hasty.config.HastyApi;
import com.dallaria.hasty.config.HastyHttpClient;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.Bukkit;

/** Claims one fulfillment, dispatches only snapshot commands and reports per command. */
public final class FulfillmentWorker implements AutoCloseable {
    private final HastyPlugin plugin;
    private final Gson gson = new Gson();
    private final Path journalPath;
    /**
     * Runs every tick, so after construction the journal and the failure counter are touched only
     * from this thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hasty-fulfillment"); t.setDaemon(true); return t;
    });
    private final AtomicBoolean running = new AtomicBoolean();
    private volatile boolean stopped;
    private Journal journal;
    private int consecutiveFailures;
    /**
     * A System.nanoTime deadline before which ticks are skipped; 0 means no wait.
     */
    private volatile long retryAfterNanos;

    public FulfillmentWorker(HastyPlugin plugin) {
        this.plugin = plugin;
        this.journalPath = plugin.getDataFolder().toPath().resolve("fulfillment-journal.json");
        this.journal = readJournal();
    }

    public void start() {
        // First tick after 2 seconds, then 5 seconds after each tick ends, so a slow tick delays
        // the next one.
        scheduler.scheduleWithFixedDelay(this::tickSafely, 2, 5, TimeUnit.SECONDS);
    }

    private void tickSafely() {
        // Skips the tick after close, during backoff, or while another tick still holds the
        // running flag.
        if (stopped || System.nanoTime() < retryAfterNanos || !running.compareAndSet(false, true)) return;
        try { tick(); consecutiveFailures = 0; retryAfterNanos = 0; }
        catch (Exception ignored) {
            // Exponential backoff, capped at 300 seconds
            consecutiveFailures = Math.min(consecutiveFailures + 1, 8);
            // One failure waits 2 seconds, two wait 4, and so on; because the counter stops at 8,
            // the wait stays at 256 seconds from the eighth failure on.
            long seconds = Math.min(300, 1L << consecutiveFailures);
            retryAfterNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        }
        finally { running.set(false); }
    }

    private void tick() throws Exception {
        // Resume an unfinished claim before asking for a new one
        if (journal != null && !journal.claimToken.isBlank()) { executeAndAcknowledge(); return; }
        try (HastyHttpClient client = new HastyHttpClient(plugin)) {
            HttpResponse<String> response = client.post(HastyApi.FULFILLMENTS_PATH + "/claim", "{}", null);
            // These returns, and the ones on the next line, end the tick normally, so they cause
            // no backoff; a malformed body throws in fromJson and does.
            if (response.statusCode() == 204 || response.statusCode() == 401) return;
            if (response.statusCode() != 200 || response.body().length() > 1_000_000) return;
            Claim claim = gson.fromJson(response.body(), Claim.class);
            if (claim == null || claim.commands == null || claim.commands.isEmpty()) return;
            // Keys of earlier successes carry over to the new claim, so the ledger spans
            // fulfillments.
            Set<String> prior = journal != null ? journal.succeeded : new LinkedHashSet<>();
            journal = new Journal(claim.fulfillmentId, claim.claimToken, claim.playerName, claim.playerUuid, claim.commands, prior);
            // Saved before any command runs, so a crash from here on resumes this same claim.
            persist();
        }
        executeAndAcknowledge();
    }

    private void executeAndAcknowledge() throws Exception {
        // Commands already in the ledger are reported as succeeded without running. After the
        // first failure nothing else runs, but the loop still reports later ledger entries until
        // it reaches an unrecorded command: with positions 0, 1 and 2, where only 1 is recorded, a
        // failure at 0 reports 0 failed and 1 succeeded, then stops at 2.
        List<Result> results = new ArrayList<>(); boolean failed = false;
        // The ledger wraps the journal's own set, so record changes the set that persist writes.
        CommandExecutionLedger ledger = new CommandExecutionLedger(journal.succeeded);
        for (Command command : journal.commands) {
            if (ledger.succeeded(command.snapshotId, command.position)) { results.add(new Result(command.snapshotId, command.position, "succeeded", null)); continue; }
            if (failed) break;
            // Fills in the claim's player name and UUID; a null value makes replace throw, which
            // ends the tick with backoff.
            boolean success = executeOnMain(command.command.replace("{player}", journal.playerName).replace("{uuid}", journal.playerUuid));
            // Each success is written to disk before the next command, so a crash between commands
            // never reruns a finished one.
            if (success) { ledger.record(command.snapshotId, command.position); journal.succeeded = ledger.values(); persist(); results.add(new Result(command.snapshotId, command.position, "succeeded", null)); }
            else { failed = true; results.add(new Result(command.snapshotId, command.position, "failed", "command_rejected")); }
        }
        // Empty only when the journal holds no commands.
        if (results.isEmpty()) return;
        JsonObject body = new JsonObject(); body.addProperty("claimToken", journal.claimToken);
        JsonArray values = new JsonArray();
        for (Result result : results) values.add(gson.toJsonTree(result));
        body.add("results", values);
        try (HastyHttpClient client = new HastyHttpClient(plugin)) {
            HttpResponse<String> response = client.post(HastyApi.FULFILLMENTS_PATH + "/" + journal.fulfillmentId + "/results", gson.toJson(body), null);
            if (response.statusCode() == 200) {
                JsonObject ack = gson.fromJson(response.body(), JsonObject.class);
                String status = ack.get("status").getAsString();
                // "succeeded" clears the claim; any other status, and 409, blank the token so the
                // next tick claims afresh. Other HTTP statuses keep the token, so the same results
                // are sent again later.
                if (status.equals("succeeded")) clear(); else { journal.claimToken = ""; persist(); }
            } else if (response.statusCode() == 409) { journal.claimToken = ""; persist(); }
        }
    }

    private boolean executeOnMain(String command) throws Exception {
        // Whichever side sets started first wins: the main-thread task runs the command, or the
        // timeout path stops it from ever running.
        CompletableFuture<Boolean> future = new CompletableFuture<>(); AtomicBoolean started = new AtomicBoolean();
        // dispatchCommand's false, or any Throwable, completes the future with false, which counts
        // as a rejected command.
        Bukkit.getScheduler().runTask(plugin, () -> { if (!started.compareAndSet(false, true)) return; try { future.complete(Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command)); } catch (Throwable t) { future.complete(false); } });
        // A timeout throws, which ends the tick as a failure with the claim still in the journal;
        // the queued task then never runs the command. One already started is waited for.
        try { return future.get(10, TimeUnit.SECONDS); }
        catch (TimeoutException timeout) { if (started.compareAndSet(false, true)) throw timeout; return future.get(); }
    }

    private Journal readJournal() {
        // A missing file means a fresh start; a file that fails to parse or lacks the succeeded
        // set stops the constructor.
        try { if (!Files.isRegularFile(journalPath)) return null; Journal value = gson.fromJson(Files.readString(journalPath), Journal.class); if (value == null || value.succeeded == null) throw new IllegalStateException(); return value; }
        catch (Exception error) { throw new IllegalStateException("Fulfillment journal is unreadable; refusing to execute commands."); }
    }

    private void persist() throws Exception {
        // Write to a temporary file and move it atomically into place
        Files.createDirectories(journalPath.getParent()); Path temporary = journalPath.resolveSibling(journalPath.getFileName() + ".tmp");
        Files.writeString(temporary, gson.toJson(journal), StandardCharsets.UTF_8);
        // Readers of journalPath see the old or the new journal, never a partly written one.
        Files.move(temporary, journalPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Keeps the succeeded keys, so a snapshot command seen before is still skipped if it is
     * claimed again.
     */
    private void clear() throws Exception { journal = new Journal("", "", "", "", List.of(), journal.succeeded); persist(); }
    /**
     * Blocks new ticks, waits up to 10 seconds for a running one, then interrupts it.
     */
    @Override public void close() { stopped = true; scheduler.shutdown(); try { scheduler.awaitTermination(10, TimeUnit.SECONDS); } catch (InterruptedException error) { Thread.currentThread().interrupt(); } scheduler.shutdownNow(); }

    /**
     * Filled by Gson by field name from the claim response body.
     */
    private static final class Claim { String fulfillmentId; String claimToken; String playerName; String playerUuid; List<Command> commands; }
    private static final class Command { String snapshotId; int position; String command; }
    /**
     * Gson omits the null errorCode of succeeded entries.
     */
    private record Result(String snapshotId, int position, String status, String errorCode) {}
    /**
     * The persisted shape; blank strings and an empty command list mean no open claim.
     */
    private static final class Journal { String fulfillmentId; String claimToken; String playerName; String playerUuid; List<Command> commands; Set<String> succeeded; Journal(String id, String token, String playerName, String playerUuid, List<Command> commands, Set<String> succeeded) { this.fulfillmentId = id; this.claimToken = token; this.playerName = playerName; this.playerUuid = playerUuid; this.commands = commands; this.succeeded = succeeded; } }
}
