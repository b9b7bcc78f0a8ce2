// Stand-in of the store's web API, written for this project; not the real store. It stands in for a
// billing service too: every checkout stays "pending", and nothing here makes one paid.
package standin.store;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the plug-in's endpoints on the JDK's HTTP server to requests that carry
 * "Authorization: Bearer CREDENTIAL"; any other request gets 401.
 * <ul>
 * <li>POST /v2/plugin/checkout {playerName, playerUuid, productIds}: a new pending checkout, or the
 * same one again for a repeated Idempotency-Key; GET /v2/plugin/checkout/ID: that checkout.</li>
 * </ul>
 * Usage: java -jar store-standin-2.0.0-all.jar PORT CREDENTIAL
 */
public final class StoreServer {
    /** Every line printed, in order. */
    public final List<String> log = new CopyOnWriteArrayList<>();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String credential;
    private final Map<String, Checkout> checkouts = new HashMap<>();
    private final Map<String, Checkout> checkoutsByKey = new HashMap<>();

    private static final class Checkout { String checkoutId, status, pixPayload, playerName, playerUuid; List<String> productIds; }
    private record Reply(int status, Object body) {}

    private StoreServer(int port, String credential) throws IOException {
        this.credential = credential;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v2/plugin/", this::handle);
        server.start();
    }

    /** Port 0 takes a free port. */
    public static StoreServer start(int port, String credential) throws IOException {
        return new StoreServer(port, credential);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java -jar store-standin-2.0.0-all.jar PORT CREDENTIAL");
            System.exit(2);
        }
        StoreServer store = start(Integer.parseInt(args[0]), args[1]);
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
        return new Reply(404, Map.of("error", "not_found"));
    }

    private void print(String line) {
        log.add(line);
        System.out.println(line);
    }
}
