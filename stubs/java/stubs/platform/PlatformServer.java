// Stand-in for the platform web service that can't be had: a small loopback server for the SDK's legacy and SDC calls.
package stubs.platform;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Assigns a device id per registration, keeps each device's SetInfo data and every event body in
 * the order received, and serves back the in-app messages, in-app contents and decryption key that
 * a run gives it, through the admin endpoints under /stub/ or the methods below. Legacy paths:
 * /Devices/Register, /Devices/{id}, /Events/{id}, /IAM/{id}, /IAC/{id}; SDC paths:
 * /api/mobile/v1/sdk/devices[/{id}][/events|/iam[/date/{time}]|/iac].
 */
public class PlatformServer {
    static final String SDC = "/api/mobile/v1/sdk/devices";

    private final HttpServer server;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> events = new ArrayList<>();
    private final JsonArray messages = new JsonArray();
    private final JsonArray contents = new JsonArray();
    private String key;
    private int failStatus;
    // Answers still to fail with failStatus; negative: every answer until reset.
    private int failCount;
    // Checked only once given: the client id and private key of the legacy token, the SDC API key.
    private String clientId, privateKey, apiKey;
    private PrintStream log;

    private record Answer(int status, JsonElement body) {
    }

    private PlatformServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts a server on the port, 0 for a free one. */
    public static PlatformServer start(int port) throws IOException {
        PlatformServer platformServer = new PlatformServer(port);
        platformServer.server.start();
        return platformServer;
    }

    public static void main(String[] args) throws IOException {
        PlatformServer platformServer = new PlatformServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        platformServer.log = System.out;
        platformServer.server.start();
        System.out.println("Platform stand-in listening on " + platformServer.url());
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JsonObject> events() {
        return new ArrayList<>(events);
    }

    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    /** Adds one message (a JSON object) or several (a JSON array). */
    public synchronized void addInAppMessage(String json) {
        add(messages, JsonParser.parseString(json));
    }

    /** Adds one content (a JSON object) or several (a JSON array). */
    public synchronized void addInAppContent(String json) {
        add(contents, JsonParser.parseString(json));
    }

    public synchronized void setKey(String key) {
        this.key = key;
    }

    /** Every answer is this status until failWith(0). */
    public void failWith(int status) {
        failWith(status, -1);
    }

    /** The next {@code times} answers are this status. */
    public synchronized void failWith(int status, int times) {
        failStatus = status;
        failCount = status == 0 ? 0 : times;
    }

    /** From now on requests must carry a token signed for this client, or this API key. */
    public synchronized void setCredentials(String clientId, String privateKey, String apiKey) {
        this.clientId = clientId;
        this.privateKey = privateKey;
        this.apiKey = apiKey;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Answer answer;
        synchronized (this) {
            try {
                answer = path.startsWith("/stub/") ? admin(method, path, body) : platform(exchange, method, path, body);
            } catch (RuntimeException e) {
                answer = error(400, "Bad request: " + e);
            }
        }
        byte[] out = answer.body == null ? new byte[0] : answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(answer.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            exchange.getResponseBody().write(out);
        }
        exchange.close();
        if (log != null) {
            log.println(method + " " + exchange.getRequestURI() + " " + body.replace('\n', ' ') + " -> " + answer.status
                    + (out.length > 0 ? " " + new String(out, StandardCharsets.UTF_8) : ""));
        }
    }

    private Answer admin(String method, String path, String body) {
        switch (method + " " + path) {
            case "POST /stub/iam":
                add(messages, JsonParser.parseString(body));
                return new Answer(200, messages.deepCopy());
            case "POST /stub/iac":
                add(contents, JsonParser.parseString(body));
                return new Answer(200, contents.deepCopy());
            case "POST /stub/key":
                setKey(object(body).get("key").getAsString());
                return new Answer(204, null);
            case "POST /stub/status": {
                JsonObject request = object(body);
                failWith(request.get("status").getAsInt(), request.has("count") ? request.get("count").getAsInt() : -1);
                return new Answer(204, null);
            }
            case "POST /stub/credentials": {
                JsonObject request = object(body);
                setCredentials(text(request, "clientId"), text(request, "privateKey"), text(request, "apiKey"));
                return new Answer(204, null);
            }
            case "GET /stub/devices":
                return new Answer(200, new Gson().toJsonTree(devices));
            case "GET /stub/events":
                return new Answer(200, new Gson().toJsonTree(events));
            default:
                return error(404, "No such endpoint: " + method + " " + path);
        }
    }

    private Answer platform(HttpExchange exchange, String method, String path, String body) {
        if (failCount != 0) {
            if (failCount > 0) {
                failCount--;
            }
            return error(failStatus, "Error status set by the run");
        }
        String denied = denied(exchange, method);
        if (denied != null) {
            return error(401, denied);
        }
        String[] p = path.split("/", -1);
        if (p.length == 3 && p[0].isEmpty()) {
            String call = method + " " + p[1];
            if (call.equals("POST Devices") && p[2].equals("Register")) {
                JsonObject data = object(body);
                return register(text(data, "DeviceID"), data, "Id");
            }
            switch (call) {
                case "GET Devices":
                    if (!devices.containsKey(p[2])) {
                        return error(404, "Unknown device");
                    }
                    return key == null ? error(404, "No key") : answer(200, "EncryptionKey", key);
                case "POST Events":
                    return event(p[2], object(body), 201);
                case "GET IAM":
                    return list(p[2], messages);
                case "GET IAC":
                    return list(p[2], contents);
            }
        }
        String[] q = path.startsWith(SDC) ? path.substring(SDC.length()).split("/", -1) : new String[]{"-"};
        if (q[0].isEmpty()) {
            if (method.equals("POST") && q.length <= 2) {
                return register(q.length == 2 ? q[1] : "", object(body), "device_id");
            }
            if (method.equals("PUT") && q.length == 2) {
                return devices.containsKey(q[1]) ? register(q[1], object(body), "device_id") : error(404, "Unknown device");
            }
            String call = method + " " + (q.length > 2 ? q[2] : "");
            if (call.equals("POST events") && q.length == 3) {
                return event(q[1], object(body), 202);
            }
            // After a first fetch the SDK asks for the messages created since its last fetch.
            if (call.equals("GET iam") && (q.length == 3 || q.length == 5 && q[3].equals("date"))) {
                return list(q[1], q.length == 5 ? since(Instant.parse(q[4]).toEpochMilli()) : messages);
            }
            if (call.equals("GET iac") && q.length == 3) {
                return list(q[1], contents);
            }
        }
        return error(404, "No such endpoint: " + method + " " + path);
    }

    /** A known id keeps its device and takes the new data; any other id gets a new device. */
    private Answer register(String id, JsonObject data, String idKey) {
        boolean known = devices.containsKey(id);
        if (!known) {
            id = UUID.randomUUID().toString();
            devices.put(id, new JsonObject());
        }
        JsonObject device = devices.get(id);
        data.entrySet().forEach(entry -> device.add(entry.getKey(), entry.getValue()));
        return answer(known ? 200 : 201, idKey, id);
    }

    private Answer event(String deviceId, JsonObject event, int status) {
        if (!devices.containsKey(deviceId)) {
            return error(404, "Unknown device");
        }
        events.add(event);
        return new Answer(status, null);
    }

    private Answer list(String deviceId, JsonArray items) {
        return devices.containsKey(deviceId) ? new Answer(200, items.deepCopy()) : error(404, "Unknown device");
    }

    /** The messages whose creation (milliseconds or a UTC date) is at or after the time, and those without one. */
    private JsonArray since(long time) {
        JsonArray recent = new JsonArray();
        for (JsonElement message : messages) {
            JsonElement creation = message.getAsJsonObject().get("creation");
            if (creation == null || creation.isJsonNull() || (creation.getAsJsonPrimitive().isNumber()
                    ? creation.getAsLong() : Instant.parse(creation.getAsString()).toEpochMilli()) >= time) {
                recent.add(message);
            }
        }
        return recent;
    }

    /** Null when the request is allowed: no credentials given, or the API key or token matches. */
    private String denied(HttpExchange exchange, String method) {
        if (clientId == null && privateKey == null && apiKey == null) {
            return null;
        }
        String givenApiKey = exchange.getRequestHeaders().getFirst("x-melvarel-sdk-api-key");
        if (givenApiKey != null) {
            return givenApiKey.equals(apiKey) ? null : "Wrong API key";
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("bearer ")) {
            return "No token";
        }
        try {
            String[] token = authorization.substring("bearer ".length()).split("\\.");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signature = mac.doFinal((token[0] + "." + token[1]).getBytes(StandardCharsets.UTF_8));
            if (!MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(token[2]))) {
                return "Bad token signature";
            }
            JsonObject claims = object(new String(Base64.getUrlDecoder().decode(token[1]), StandardCharsets.UTF_8));
            URI signed = URI.create(claims.get("url").getAsString());
            URI requested = exchange.getRequestURI();
            long now = System.currentTimeMillis() / 1000;
            if (!clientId.equals(text(claims, "aud")) || !method.equals(text(claims, "method"))
                    || !Objects.equals(signed.getRawPath(), requested.getRawPath()) || !Objects.equals(signed.getRawQuery(), requested.getRawQuery())
                    || now < claims.get("nbf").getAsLong() || now > claims.get("exp").getAsLong()) {
                return "Token does not match the request";
            }
            return null;
        } catch (Exception e) {
            return "Bad token: " + e;
        }
    }

    private static void add(JsonArray items, JsonElement given) {
        if (given.isJsonArray()) {
            items.addAll(given.getAsJsonArray());
        } else {
            items.add(given.getAsJsonObject());
        }
    }

    private static JsonObject object(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    private static Answer answer(int status, String name, String value) {
        JsonObject body = new JsonObject();
        body.addProperty(name, value);
        return new Answer(status, body);
    }

    private static Answer error(int status, String description) {
        return answer(status, "description", description);
    }
}
