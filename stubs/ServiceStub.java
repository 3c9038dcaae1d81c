/*
 * Stand-in for the app's web service, which can't be had here: a small working replacement that
 * answers the calls the app makes (Network, DataTracking, Marketing) and keeps what it is sent in
 * memory. The server messages come from a JSON file that the operator edits.
 *
 *   java -cp GSON_JAR stubs/ServiceStub.java [PORT] [SETTINGS]
 *
 * PORT defaults to 8765, the port in the app's res/values/strings.xml (server_root). SETTINGS is
 * a properties file, stubs/service.properties by default, with client_id, client_secret and
 * messages (the path of the messages file).
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceStub {
    final String clientId;
    final String clientSecret;
    final Path messagesFile;
    final HttpServer server;
    // Each registered app instance, with the ids of the messages it has acknowledged.
    final Map<String, Set<Integer>> receipts = new ConcurrentHashMap<>();
    // Every data point stored, in the order received.
    public final List<JsonObject> dataPoints = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Properties settings = new Properties();
        try (Reader reader = new FileReader(args.length > 1 ? args[1] : "stubs/service.properties")) {
            settings.load(reader);
        }
        new ServiceStub(port, settings.getProperty("client_id"), settings.getProperty("client_secret"),
                Path.of(settings.getProperty("messages")));
        System.out.println("Service stand-in listening on http://localhost:" + port);
    }

    public ServiceStub(int port, String clientId, String clientSecret, Path messagesFile) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.messagesFile = messagesFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/appinstance", exchange -> handle(exchange, "POST", this::register));
        server.createContext("/messages", exchange -> handle(exchange, "GET", this::messages));
        server.createContext("/messagereceipt", exchange -> handle(exchange, "POST", this::receipt));
        server.createContext("/datapointinstance", exchange -> handle(exchange, "POST", this::dataPoint));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    interface Call {
        JsonElement answer(Map<String, String> query, String body) throws Refusal;
    }

    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    void handle(HttpExchange exchange, String method, Call call) throws IOException {
        int status = 200;
        String answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!exchange.getRequestMethod().equals(method)) {
                throw new Refusal(405, "method not allowed");
            }
            if (!clientId.equals(query.get("client_id")) || !clientSecret.equals(query.get("client_secret"))) {
                throw new Refusal(401, "unknown client");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = call.answer(query, body).toString();
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = error(refusal.getMessage());
        } catch (RuntimeException malformed) {
            // A body that is not JSON, or lacks a field the call needs.
            status = 400;
            answer = error("malformed request: " + malformed.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    Set<Integer> instance(String id) throws Refusal {
        Set<Integer> acknowledged = id == null ? null : receipts.get(id);
        if (acknowledged == null) throw new Refusal(404, "unknown app instance");
        return acknowledged;
    }

    // A new id for each app instance that registers.
    JsonElement register(Map<String, String> query, String body) {
        String id = UUID.randomUUID().toString();
        receipts.put(id, ConcurrentHashMap.newKeySet());
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        return answer;
    }

    // The messages of the file that this instance has not acknowledged yet.
    JsonElement messages(Map<String, String> query, String body) throws Refusal {
        Set<Integer> acknowledged = instance(query.get("appinstanceid"));
        JsonArray all;
        try {
            all = JsonParser.parseString(Files.readString(messagesFile)).getAsJsonArray();
        } catch (IOException | RuntimeException e) {
            throw new Refusal(500, "cannot read " + messagesFile + ": " + e.getMessage());
        }
        JsonArray answer = new JsonArray();
        for (JsonElement message : all) {
            if (!acknowledged.contains(message.getAsJsonObject().get("id").getAsInt())) {
                answer.add(message);
            }
        }
        return answer;
    }

    // {"appinstance": id, "message": {"id": n}}: n is not sent to that instance again.
    JsonElement receipt(Map<String, String> query, String body) throws Refusal {
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        Set<Integer> acknowledged = instance(sent.get("appinstance").getAsString());
        acknowledged.add(sent.getAsJsonObject("message").get("id").getAsInt());
        return sent;
    }

    // {"appinstance", "dataset": {"id"}, "datapoint": {"code"}, "timestamp"[, "string"]}.
    JsonElement dataPoint(Map<String, String> query, String body) throws Refusal {
        JsonObject sent = JsonParser.parseString(body).getAsJsonObject();
        String id = sent.get("appinstance").getAsString();
        instance(id);
        JsonObject point = new JsonObject();
        point.addProperty("appinstance", id);
        point.addProperty("dataset", sent.getAsJsonObject("dataset").get("id").getAsString());
        point.addProperty("code", sent.getAsJsonObject("datapoint").get("code").getAsString());
        point.addProperty("timestamp", sent.get("timestamp").getAsString());
        if (sent.has("string")) {
            point.addProperty("string", sent.get("string").getAsString());
        }
        dataPoints.add(point);
        System.out.println("datapoint " + point);
        return point;
    }
}
