/*
 * Sends authenticated requests to the configured base URL plus an endpoint path and returns the
 * response whatever its status. Each request rereads the credential from settings. The get,
 * getBytes and post wrappers all pass through send, which uses its extra argument as an
 * Idempotency-Key header on POST or as an If-None-Match header on GET. Each instance owns one
 * HttpClient that close releases, so FulfillmentWorker opens one per batch of requests in
 * try-with-resources.
 */
package com.dallaria.hasty.config;

import com.dallaria.hasty.HastyPlugin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** Thin authenticated transport for the /v2 plugin endpoints. */
public final class HastyHttpClient implements AutoCloseable {
    private final HastyPlugin plugin;
    /**
     * Limits only connection setup; each request also gets its own 25-second timeout in send.
     */
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    public HastyHttpClient(HastyPlugin plugin) {
        this.plugin = plugin;
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send(path, "GET", null, null, HttpResponse.BodyHandlers.ofString());
    }

    public HttpResponse<byte[]> getBytes(String path, String etag) throws Exception {
        return send(path, "GET", null, etag, HttpResponse.BodyHandlers.ofByteArray());
    }

    public HttpResponse<String> post(String path, String json, String idempotencyKey) throws Exception {
        return send(path, "POST", json, idempotencyKey, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * True only if the header value is exactly "2"; a missing header or a value such as "2.0"
     * gives false.
     */
    public static boolean supportsV2(HttpResponse<?> response) {
        return response.headers().firstValue("X-Hasty-Contract-Version").map("2"::equals).orElse(false);
    }

    private <T> HttpResponse<T> send(String path, String method, String body, String extra,
                                     HttpResponse.BodyHandler<T> handler) throws Exception {
        String credential = plugin.getSettings().getSecretKey();
        // Checked before any network call, so an unset credential, which reads as "", fails here
        // with IllegalStateException.
        if (!credential.startsWith("hy-")) throw new IllegalStateException("Server Credential hy- nao configurada.");
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(plugin.getSettings().getApiUrl() + path))
            .timeout(Duration.ofSeconds(25))
            .header("Authorization", "Bearer " + credential)
            .header("User-Agent", "Hasty-Minecraft/2.0.0")
            .header("Accept", "application/json");
        // Any method other than "POST" is sent as GET, and the body is then ignored.
        if (method.equals("POST")) builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        else builder.GET();
        // POST requests carry an idempotency key, GET requests an ETag for conditional fetches
        if (extra != null && !extra.isBlank()) builder.header(method.equals("POST") ? "Idempotency-Key" : "If-None-Match", extra);
        // Blocks the calling thread; non-2xx statuses return normally, so callers must check
        // statusCode themselves.
        return client.send(builder.build(), handler);
    }

    @Override
    public void close() {
        client.close();
    }
}
