// Stand-in for the app's HTTP cloud functions (checkNumberExistence, checkTechAirExistence: answered from the Firestore stand-in's data) and for the public elevation lookup service (api/v1/lookup): one HTTP server on the loopback address.
package server;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class FunctionsServer {
    private final HttpServer http;

    private FunctionsServer(HttpServer http) {
        this.http = http;
    }

    /**
     * Starts the server on a free port of 127.0.0.1 and points the settings functions.url and
     * elevation.url at it.
     */
    public static FunctionsServer start() {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // POST, form field phone: is there a user with this phone?
            http.createContext("/checkNumberExistence", exchange -> {
                String phone = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("phone");
                answerExists(exchange, "users", "phone", phone);
            });
            // GET ?serialNumber=: is a vest with this serial number registered?
            http.createContext("/checkTechAirExistence", exchange -> {
                String serialNumber = parseForm(exchange.getRequestURI().getRawQuery()).get("serialNumber");
                answerExists(exchange, "techAir", "serialNumber", serialNumber);
            });
            http.createContext("/api/v1/lookup", FunctionsServer::lookupElevations);
            http.start();
            String url = "http://127.0.0.1:" + http.getAddress().getPort();
            System.setProperty("functions.url", url);
            System.setProperty("elevation.url", url + "/api/v1/lookup");
            return new FunctionsServer(http);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The settings keep pointing here, so that nothing reaches the real hosts afterwards.
     */
    public void stop() {
        http.stop(0);
    }

    /**
     * {"locations":[{"latitude":..,"longitude":..},...]} gets one result per location, in order:
     * {"results":[{"latitude":..,"longitude":..,"elevation":N},...]}.
     */
    private static void lookupElevations(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonArray results = new JsonArray();
        for (JsonElement location : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("locations")) {
            double latitude = location.getAsJsonObject().get("latitude").getAsDouble();
            double longitude = location.getAsJsonObject().get("longitude").getAsDouble();
            JsonObject result = new JsonObject();
            result.addProperty("latitude", latitude);
            result.addProperty("longitude", longitude);
            result.addProperty("elevation", elevation(latitude, longitude));
            results.add(result);
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        send(exchange, answer.toString());
    }

    /**
     * The made-up terrain of this stand-in, in metres: ten times the sum of the absolute
     * latitude and longitude, rounded.
     */
    public static long elevation(double latitude, double longitude) {
        return Math.round((Math.abs(latitude) + Math.abs(longitude)) * 10);
    }

    private static void answerExists(HttpExchange exchange, String collection, String field, String value) throws IOException {
        boolean exists = !FirebaseFirestore.getInstance().collection(collection).whereEqualTo(field, value).getSync().isEmpty();
        send(exchange, "{\"exists\": " + exists + "}");
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null || form.isEmpty())
            return fields;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
