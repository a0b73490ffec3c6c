// Stand-in for the events ingest service that the BDS and Memento clients post to, which cannot
// be had here: a small server on com.sun.net.httpserver, started by the tests on 127.0.0.1.
// POST /ingest/event checks the Basic credentials it was started with (401 otherwise), takes a
// JSON array of events (400 otherwise) and keeps what it received. The clients name fixed hosts,
// so tests point the JVM's HTTP proxy at this server, which takes the absolute URI a proxy gets.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class IngestStub {

    /** One accepted post: its headers and the events it carried. */
    public static class Post {
        public final Headers headers;
        public final JsonArray events;

        Post(Headers headers, JsonArray events) {
            this.headers = headers;
            this.events = events;
        }
    }

    private final String authorization;
    private final HttpServer server;
    private final List<Post> posts = new ArrayList<>();
    /** How many requests were refused. */
    public volatile int refused;

    public IngestStub(String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::exchange);
    }

    public IngestStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** Waits until this many posts were accepted, or gives up after a few seconds. */
    public List<Post> awaitPosts(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (posts().size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return posts();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reply = "OK";
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().equals("/ingest/event")) {
            status = 404;
            reply = "Not Found";
        } else if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "Unauthorized";
        } else {
            JsonElement events;
            try {
                events = JsonParser.parseString(body);
            } catch (RuntimeException e) {
                events = null;
            }
            if (events == null || !events.isJsonArray()) {
                status = 400;
                reply = "A JSON array of events is required";
            } else {
                synchronized (this) {
                    posts.add(new Post(exchange.getRequestHeaders(), events.getAsJsonArray()));
                }
            }
        }
        if (status != 200) {
            refused++;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
