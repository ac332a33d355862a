/*
 * STAND-IN for the Pusher service (cluster "ap1") that app/PusherManager.kt connects to with pusher-java-client, which
 * cannot be reached from here. Not part of the app: a WebSocket server speaking the messages the client exchanges
 * (connection established, subscribe and subscription succeeded, unsubscribe, ping and pong, channel events), plus an
 * HTTP trigger that publishes an event to a channel's subscribers, as the app's backend would.
 * Where: PusherManager takes the host of -Dmyneo.backend=http://HOST:PORT and connects to ws://HOST:PORT+1 without TLS,
 * so start this on the backend stand-in's port + 1.
 * Trigger: POST http://127.0.0.1:HTTP_PORT/events {"name": "my-event-b2i", "channel": "<name>", "data": {...}}
 * ("channels": [...] for several; "data" as an object or a string) answers {"delivered": <sockets reached>};
 * GET /channels answers {"<channel>": <subscribers>}.
 * Start by hand (next to the backend stand-in on 8080), after mvn compile:
 *   java -cp "target/classes:$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)" \
 *     com.welranor.myneoapp.stub.PusherServer [ws port, default 8081] [http port, default 8082]
 */
package com.welranor.myneoapp.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PusherServer {
    private final Sockets sockets;
    private final HttpServer http;
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicLong socketIds = new AtomicLong(1);
    /** Channels each open socket has subscribed to. */
    private final Map<WebSocket, Set<String>> subscriptions = new HashMap<>();

    public PusherServer(int wsPort, int httpPort) throws IOException {
        sockets = new Sockets(new InetSocketAddress("127.0.0.1", wsPort));
        sockets.setReuseAddr(true);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/events", this::trigger);
        http.createContext("/channels", this::channels);
    }

    /** Starts both servers and returns once the WebSocket side listens. */
    public void start() throws InterruptedException {
        sockets.start();
        http.start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
    }

    public void stop() throws InterruptedException {
        http.stop(0);
        sockets.stop(1000);
    }

    public int getWsPort() { return sockets.getPort(); }
    public int getHttpPort() { return http.getAddress().getPort(); }

    /** Sends an event to every socket subscribed to the channel; answers how many were reached. */
    public int publish(String channel, String event, String data) {
        String message = message(event, channel, data);
        List<WebSocket> targets = new ArrayList<>();
        synchronized (subscriptions) {
            for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
                if (e.getValue().contains(channel)) targets.add(e.getKey());
            }
        }
        for (WebSocket socket : targets) socket.send(message);
        return targets.size();
    }

    /** Subscriber count per channel. */
    public Map<String, Integer> channelCounts() {
        Map<String, Integer> counts = new HashMap<>();
        synchronized (subscriptions) {
            for (Set<String> channels : subscriptions.values()) {
                for (String c : channels) counts.merge(c, 1, Integer::sum);
            }
        }
        return counts;
    }

    private void trigger(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, error("POST only"));
            return;
        }
        JsonObject body;
        try (InputStream in = exchange.getRequestBody()) {
            body = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, 400, error("body is not a JSON object"));
            return;
        }
        List<String> channels = new ArrayList<>();
        if (body.has("channel")) channels.add(body.get("channel").getAsString());
        if (body.has("channels")) for (JsonElement c : body.getAsJsonArray("channels")) channels.add(c.getAsString());
        if (!body.has("name") || channels.isEmpty()) {
            answer(exchange, 400, error("name and channel or channels are required"));
            return;
        }
        JsonElement data = body.get("data");
        String dataText = data == null || data.isJsonNull() ? "{}"
                : data.isJsonPrimitive() ? data.getAsString() : data.toString();
        int delivered = 0;
        for (String channel : channels) delivered += publish(channel, body.get("name").getAsString(), dataText);
        JsonObject result = new JsonObject();
        result.addProperty("delivered", delivered);
        answer(exchange, 200, result);
    }

    private void channels(HttpExchange exchange) throws IOException {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Integer> e : channelCounts().entrySet()) result.addProperty(e.getKey(), e.getValue());
        answer(exchange, 200, result);
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    private static void answer(HttpExchange exchange, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A message with "event" and, where given, "channel" and "data" (data travels as a JSON string). */
    private static String message(String event, String channel, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("event", event);
        if (channel != null) o.addProperty("channel", channel);
        o.addProperty("data", data);
        return o.toString();
    }

    private class Sockets extends WebSocketServer {
        Sockets(InetSocketAddress address) { super(address); }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            // The client asks for /app/<key>?...: anything else is refused.
            if (!handshake.getResourceDescriptor().startsWith("/app/")) {
                socket.send(message("pusher:error", null, "{\"message\":\"Unknown path\",\"code\":4001}"));
                socket.close(4001, "Unknown path");
                return;
            }
            synchronized (subscriptions) { subscriptions.put(socket, new LinkedHashSet<>()); }
            long id = socketIds.getAndIncrement();
            socket.send(message("pusher:connection_established", null,
                    "{\"socket_id\":\"" + id + "." + id + "\",\"activity_timeout\":120}"));
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            synchronized (subscriptions) { subscriptions.remove(socket); }
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject msg;
            try {
                msg = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                socket.send(message("pusher:error", null, "{\"message\":\"Invalid JSON\",\"code\":null}"));
                return;
            }
            String event = msg.has("event") ? msg.get("event").getAsString() : "";
            JsonElement data = msg.get("data");
            JsonObject dataObject = data == null || data.isJsonNull() ? new JsonObject()
                    : data.isJsonPrimitive() ? JsonParser.parseString(data.getAsString()).getAsJsonObject()
                    : data.getAsJsonObject();
            switch (event) {
                case "pusher:subscribe": {
                    String channel = dataObject.has("channel") ? dataObject.get("channel").getAsString() : "";
                    if (channel.startsWith("private-") || channel.startsWith("presence-") || channel.isEmpty()) {
                        // No authorisation here: only public channels can be joined.
                        socket.send(message("pusher:error", null,
                                "{\"message\":\"Only public channels: " + channel + "\",\"code\":null}"));
                        return;
                    }
                    synchronized (subscriptions) {
                        Set<String> channels = subscriptions.get(socket);
                        if (channels != null) channels.add(channel);
                    }
                    socket.send(message("pusher_internal:subscription_succeeded", channel, "{}"));
                    break;
                }
                case "pusher:unsubscribe": {
                    String channel = dataObject.has("channel") ? dataObject.get("channel").getAsString() : "";
                    synchronized (subscriptions) {
                        Set<String> channels = subscriptions.get(socket);
                        if (channels != null) channels.remove(channel);
                    }
                    break;
                }
                case "pusher:ping":
                    socket.send(message("pusher:pong", null, "{}"));
                    break;
                default:
                    // Client events need a private channel, which this stand-in does not offer.
                    socket.send(message("pusher:error", null,
                            "{\"message\":\"Unsupported event: " + event + "\",\"code\":null}"));
            }
        }

        @Override
        public void onError(WebSocket socket, Exception e) {
            if (socket == null) e.printStackTrace();
        }

        @Override
        public void onStart() { started.countDown(); }
    }

    public static void main(String[] args) throws Exception {
        PusherServer s = new PusherServer(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        s.start();
        System.out.println("Pusher stand-in: ws://127.0.0.1:" + s.getWsPort() + "/app/<key>, trigger http://127.0.0.1:"
                + s.getHttpPort() + "/events");
    }
}
