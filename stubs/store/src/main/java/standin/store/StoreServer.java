// Stand-in of the store's web API, written for this project; not the real store. It stands in for a
// billing service too: every checkout stays "pending", and nothing here makes one paid.
package standin.store;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the plug-in's endpoints on the JDK's HTTP server to requests that carry
 * "Authorization: Bearer CREDENTIAL"; any other request gets 401.
 * <ul>
 * <li>POST /v2/plugin/checkout {playerName, playerUuid, productIds}: a new pending checkout, or the
 * same one again for a repeated Idempotency-Key; GET /v2/plugin/checkout/ID: that checkout.</li>
 * <li>POST /v2/plugin/fulfillments/claim: the next queued fulfillment with a fresh claimToken, or
 * 204; POST /v2/plugin/fulfillments/ID/results {claimToken, results}: 409 unless the token is that
 * fulfillment's current one, else "succeeded" once every command has succeeded, or "pending" with
 * the fulfillment queued again.</li>
 * </ul>
 * Usage: java -jar store-standin-2.0.0-all.jar PORT CREDENTIAL [QUEUE.json], where QUEUE.json is a
 * list of {fulfillmentId, playerName, playerUuid, commands: ["give {player} diamond 2", ...]}.
 */
public final class StoreServer {
    private static final Pattern RESULTS = Pattern.compile("/v2/plugin/fulfillments/([^/]+)/results");

    /** Every line printed, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String credential;
    private final Map<String, Checkout> checkouts = new HashMap<>();
    private final Map<String, Checkout> checkoutsByKey = new HashMap<>();
    private final Deque<Fulfillment> queue = new ArrayDeque<>();
    private final Map<String, Fulfillment> claimed = new HashMap<>();

    private static final class Checkout { String checkoutId, status, pixPayload, playerName, playerUuid; List<String> productIds; }
    private static final class Fulfillment { String fulfillmentId, playerName, playerUuid, claimToken; List<String> commands; Set<Integer> succeeded = new HashSet<>(); }
    private static final class Results { String claimToken; List<Result> results; }
    private static final class Result { int position; String status; }
    private record Reply(int status, Object body) {}

    private StoreServer(int port, String credential, Path queueFile) throws IOException {
        this.credential = credential;
        if (queueFile != null) queue.addAll(List.of(gson.fromJson(Files.readString(queueFile), Fulfillment[].class)));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/plugin/", this::handle);
        server.start();
    }

    /** Port 0 takes a free port; queueFile may be null. */
    public static StoreServer start(int port, String credential, Path queueFile) throws IOException {
        return new StoreServer(port, credential, queueFile);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -jar store-standin-2.0.0-all.jar PORT CREDENTIAL [QUEUE.json]");
            System.exit(2);
        }
        StoreServer store = start(Integer.parseInt(args[0]), args[1], args.length > 2 ? Path.of(args[2]) : null);
        store.print("store listening on http://localhost:" + store.port());
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            print("<- " + method + " " + path + " " + body);
            Reply reply = ("Bearer " + credential).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                ? route(method, path, body, exchange.getRequestHeaders().getFirst("Idempotency-Key"))
                : new Reply(401, Map.of("error", "unauthorized"));
            String json = reply.body == null ? "" : gson.toJson(reply.body);
            print("-> " + reply.status + " " + json);
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private synchronized Reply route(String method, String path, String body, String idempotencyKey) {
        Matcher results = RESULTS.matcher(path);
        if (method.equals("POST") && path.equals("/v2/plugin/checkout")) {
            if (idempotencyKey != null && checkoutsByKey.containsKey(idempotencyKey)) return new Reply(200, checkoutsByKey.get(idempotencyKey));
            Checkout checkout = gson.fromJson(body, Checkout.class);
            checkout.checkoutId = UUID.randomUUID().toString();
            checkout.status = "pending";
            checkout.pixPayload = "PIX " + checkout.checkoutId + " " + checkout.playerName + " " + String.join(",", checkout.productIds);
            checkouts.put(checkout.checkoutId, checkout);
            if (idempotencyKey != null) checkoutsByKey.put(idempotencyKey, checkout);
            return new Reply(200, checkout);
        }
        if (method.equals("GET") && path.startsWith("/v2/plugin/checkout/")) {
            Checkout checkout = checkouts.get(path.substring("/v2/plugin/checkout/".length()));
            return checkout == null ? new Reply(404, Map.of("error", "not_found")) : new Reply(200, checkout);
        }
        if (method.equals("POST") && path.equals("/v2/plugin/fulfillments/claim")) {
            Fulfillment fulfillment = queue.poll();
            if (fulfillment == null) return new Reply(204, null);
            fulfillment.claimToken = UUID.randomUUID().toString();
            claimed.put(fulfillment.fulfillmentId, fulfillment);
            return new Reply(200, claim(fulfillment));
        }
        if (method.equals("POST") && results.matches()) {
            Results report = gson.fromJson(body, Results.class);
            Fulfillment fulfillment = claimed.get(results.group(1));
            if (fulfillment == null || !fulfillment.claimToken.equals(report.claimToken)) return new Reply(409, Map.of("error", "stale_claim"));
            for (Result result : report.results) if (result.status.equals("succeeded")) fulfillment.succeeded.add(result.position);
            claimed.remove(fulfillment.fulfillmentId);
            boolean done = fulfillment.succeeded.size() == fulfillment.commands.size();
            if (!done) queue.add(fulfillment);
            return new Reply(200, Map.of("status", done ? "succeeded" : "pending"));
        }
        return new Reply(404, Map.of("error", "not_found"));
    }

    /** The claim as the plug-in reads it: each command with its snapshot (the fulfillment) and position. */
    private JsonObject claim(Fulfillment fulfillment) {
        JsonObject claim = new JsonObject();
        claim.addProperty("fulfillmentId", fulfillment.fulfillmentId);
        claim.addProperty("claimToken", fulfillment.claimToken);
        claim.addProperty("playerName", fulfillment.playerName);
        claim.addProperty("playerUuid", fulfillment.playerUuid);
        List<Map<String, Object>> commands = new ArrayList<>();
        for (int i = 0; i < fulfillment.commands.size(); i++) {
            commands.add(Map.of("snapshotId", fulfillment.fulfillmentId, "position", i, "command", fulfillment.commands.get(i)));
        }
        claim.add("commands", gson.toJsonTree(commands));
        return claim;
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }
}
