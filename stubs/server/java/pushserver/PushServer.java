// Stand-in for the push SDK's server, which cannot be had here: a small HTTP server on this machine
// that answers the REST calls BoltzManager makes. Devices, user keys, subscriptions and segment
// values live in its memory; channels and messages come from the data file it reads.
package pushserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {
    public static final String DATA_FILE = "stubs/server/push-server-data.json";

    private static class Device {
        String token;
        final Set<String> subscriptions = new HashSet<>();
        final Map<String, Object> segments = new HashMap<>();
    }

    private final Gson gson_ = new Gson();
    private final HttpServer server_;
    private final String basePath_;
    private final List<Map<String, Object>> channels_;
    private final List<Map<String, Object>> messages_;
    private final Map<String, Device> devices_ = new ConcurrentHashMap<>();

    /**
     * Listens on the host, port and path of baseUrl, e.g. "http://127.0.0.1:18765/api/".
     */
    public PushServer(String baseUrl, String dataFile) throws IOException {
        URI uri = URI.create(baseUrl);
        basePath_ = uri.getPath().endsWith("/") ? uri.getPath() : uri.getPath() + "/";
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            Map<String, List<Map<String, Object>>> data = gson_.fromJson(reader,
                    new TypeToken<Map<String, List<Map<String, Object>>>>() {}.getType());
            channels_ = data.get("channels");
            messages_ = data.get("messages");
        }
        server_ = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server_.createContext(basePath_, this::handle);
        server_.start();
    }

    public void stop() {
        server_.stop(0);
    }

    /**
     * The token held for a user key, or null for a key it doesn't know.
     */
    public String tokenOf(String userKey) {
        Device device = devices_.get(userKey);
        return device == null ? null : device.token;
    }

    public Map<String, Object> segmentsOf(String userKey) {
        return devices_.get(userKey).segments;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath_.length());
        String method = exchange.getRequestMethod();
        JsonObject body = null;
        if (method.equals("POST") || method.equals("PUT")) {
            body = gson_.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        }
        String userKey = exchange.getRequestHeaders().getFirst("X-BoltzMessenger-UserKey");
        Device device = userKey == null ? null : devices_.get(userKey);

        if (path.equals("devices") && method.equals("POST")) {
            if (body == null || !body.has("token")) {
                send(exchange, 400, null);
                return;
            }
            Device created = new Device();
            created.token = body.get("token").getAsString();
            String newKey = UUID.randomUUID().toString();
            devices_.put(newKey, created);
            Map<String, Object> answer = new HashMap<>();
            answer.put("user_key", newKey);
            send(exchange, 200, answer);
        } else if (path.equals("device") && method.equals("PUT")) {
            if (device == null) {
                send(exchange, 409, null);
                return;
            }
            device.token = body.get("token").getAsString();
            send(exchange, 204, null);
        } else if (device == null) {
            send(exchange, 401, null);
        } else if (path.equals("channels") && method.equals("GET")) {
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Map<String, Object> channel : channels_) {
                Map<String, Object> item = new LinkedHashMap<>(channel);
                item.put("subscribed", device.subscriptions.contains(channel.get("channel_id")));
                answer.add(item);
            }
            send(exchange, 200, answer);
        } else if (path.startsWith("channels/") && (method.equals("PUT") || method.equals("DELETE"))) {
            String channelId = path.substring("channels/".length());
            if (find(channels_, "channel_id", channelId) == null) {
                send(exchange, 404, null);
                return;
            }
            if (method.equals("PUT")) {
                device.subscriptions.add(channelId);
            } else {
                device.subscriptions.remove(channelId);
            }
            send(exchange, 204, null);
        } else if (path.equals("messages") && method.equals("GET")) {
            send(exchange, 200, messages_);
        } else if (path.startsWith("messages/") && method.equals("GET")) {
            Map<String, Object> message = find(messages_, "message_id", path.substring("messages/".length()));
            send(exchange, message == null ? 404 : 200, message);
        } else if (path.equals("segments") && method.equals("PUT")) {
            device.segments.putAll(gson_.fromJson(body, new TypeToken<Map<String, Object>>() {}.getType()));
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String key, String value) {
        for (Map<String, Object> item : items) {
            if (value.equals(item.get(key))) {
                return item;
            }
        }
        return null;
    }

    private void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer == null ? new byte[0] : gson_.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
