// Stand-in for the device beacon's collector, which can't be had: a small loopback server that
// accepts the beacon's JSON posts and keeps them, in the order received, for a run to read back.
package stubs.collector;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * POST {path} with a JSON object body: kept as {"path": path, "body": body}, answered 200 with the
 * number of posts kept (a body that isn't a JSON object: 400, not kept). GET /posts: every post kept.
 */
public class CollectorServer {
    private final HttpServer server;
    private final List<JsonObject> posts = new ArrayList<>();
    private boolean log;

    private CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on the port (0: a free one). */
    public static CollectorServer start(int port) throws IOException {
        CollectorServer collector = new CollectorServer(port);
        collector.server.start();
        return collector;
    }

    public static void main(String[] args) throws IOException {
        CollectorServer collector = new CollectorServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        collector.log = true;
        collector.server.start();
        System.out.println("Collector stand-in listening on " + collector.url());
    }

    /** The base URL that the beacon takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> posts() {
        return new ArrayList<>(posts);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer;
        synchronized (this) {
            if (method.equals("GET") && path.equals("/posts")) {
                JsonArray all = new JsonArray();
                posts.forEach(all::add);
                answer = all.toString();
            } else if (method.equals("POST")) {
                try {
                    JsonObject post = new JsonObject();
                    post.addProperty("path", path);
                    post.add("body", JsonParser.parseString(body).getAsJsonObject());
                    posts.add(post);
                    answer = "{\"kept\":" + posts.size() + "}";
                } catch (RuntimeException e) {
                    status = 400;
                    answer = "{\"error\":\"body is not a JSON object\"}";
                }
            } else {
                status = 404;
                answer = "{\"error\":\"not found\"}";
            }
        }
        if (log) {
            System.out.println(method + " " + path + " " + body + " -> " + status);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
