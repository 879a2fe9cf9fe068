/*
 * STAND-IN: not the SDK's real cloud API. A small HTTP server on 127.0.0.1 that answers the paths
 * the SDK's OperationRequest uses, from the JSON files of its own data folder (stubs/server/data,
 * or the folder the system property valtenor.stub.data names): one app known by its token, its
 * beacons, sites and visits, one user, and the lookup lists. An unknown app token or wrong
 * credentials get 401; what updateApp sends is kept in memory for as long as the server runs.
 * Start it with ApiStubServer.start(port) (0 = any free port) or main(port), and point the SDK at
 * getBaseUrl() through the system property valtenor.api.url.
 */
package com.valtenor.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiStubServer {
    private static final String[] LOOKUPS = {"platformtypes", "beaconloudnesses", "targetspeeds", "siteaccesstypes", "beaconmodes"};

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final String token;
    private final JsonObject app;
    private final JsonObject user;
    private final List<String> requests = new ArrayList<>();

    private ApiStubServer(int port) throws IOException {
        dataDir = new File(System.getProperty("valtenor.stub.data", "stubs/server/data"));
        JsonObject appEntry = read("app.json").getAsJsonObject();
        token = appEntry.get("token").getAsString();
        app = appEntry.getAsJsonObject("app");
        user = read("user.json").getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiStubServer start(int port) {
        try {
            return new ApiStubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        ApiStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stand-in listening: -Dvaltenor.api.url=" + stub.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The requests received so far, each as "METHOD path?query" with the path relative to the base URL. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String rawQuery = exchange.getRequestURI().getRawQuery();
        synchronized (this) {
            requests.add(method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
        }
        int status;
        JsonElement answer = null;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && !authorization.equals(expectedAuthorization())) {
                status = 401;
            } else {
                answer = route(method, path.split("/"), query(rawQuery), authorization, exchange);
                status = answer == null ? 404 : 200;
            }
        } catch (Unauthorized e) {
            status = 401;
        } catch (RuntimeException e) {
            status = 400;
        }
        byte[] body = (answer == null ? "{\"status\":" + status + "}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer for a known path, or null for an unknown one (404). */
    private JsonElement route(String method, String[] p, Map<String, String> query, String authorization,
                              HttpExchange exchange) throws IOException {
        String appId = app.get("id").getAsString();
        if (p[0].equals("apps") && p.length == 2 && method.equals("GET")) {
            if (!p[1].equals(token)) {
                throw new Unauthorized();
            }
            return appCopy();
        }
        if (p[0].equals("apps") && p.length == 2 && method.equals("PUT") && p[1].equals(appId)) {
            JsonObject sent = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (app) {
                // Keep the app's own properties that were sent; its id stays.
                for (Map.Entry<String, JsonElement> entry : sent.entrySet()) {
                    if (app.has(entry.getKey()) && !entry.getKey().equals("id")) {
                        app.add(entry.getKey(), entry.getValue());
                    }
                }
            }
            return appCopy();
        }
        if (p[0].equals("apps") && p.length == 3 && p[1].equals(appId) && p[2].equals("requestapptoken")) {
            return new JsonPrimitive(token);
        }
        if (String.join("/", p).equals("account/verifycredentials")) {
            if (authorization == null) {
                throw new Unauthorized();
            }
            return user.get("person");
        }
        for (String lookup : LOOKUPS) {
            if (p.length == 1 && p[0].equals(lookup)) {
                return read(lookup + ".json");
            }
        }
        if (p[0].equals("beacons") && p.length == 1) {
            return read("beacons.json");
        }
        if (p[0].equals("beacons") && p.length == 2) {
            Integer.parseInt(query.get("version"));
            for (JsonElement beacon : read("beacons.json").getAsJsonArray()) {
                if (beacon.getAsJsonObject().get("beaconID").getAsString().equals(p[1])) {
                    return beacon;
                }
            }
            return null;
        }
        if (p[0].equals("sites") && p.length == 1) {
            return sites(query.get("modifiedAfter"));
        }
        if (p[0].equals("teams") && p.length == 5 && p[1].equals(app.get("teamID").getAsString())
                && p[2].equals("apps") && p[3].equals(appId) && p[4].equals("insights")) {
            return insights(query);
        }
        return null;
    }

    private String expectedAuthorization() {
        String credentials = user.get("userName").getAsString() + ":" + user.get("password").getAsString();
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject appCopy() {
        synchronized (app) {
            return app.deepCopy();
        }
    }

    /** Without a mark, the sites not deleted; with one, every site modified after it, deleted ones too. */
    private JsonArray sites(String modifiedAfter) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement site : read("sites.json").getAsJsonArray()) {
            JsonObject s = site.getAsJsonObject();
            boolean keep = modifiedAfter == null
                    ? !s.get("deleted").getAsBoolean()
                    : Instant.parse(s.get("modifiedAt").getAsString()).isAfter(Instant.parse(modifiedAfter));
            if (keep) {
                result.add(s);
            }
        }
        return result;
    }

    /**
     * Visits counted per period (1 day, 2 week, 3 month) for the given number of periods that end
     * at endDate, oldest first; periods are stepped back in the caller's UTC offset (minutes).
     */
    private JsonObject insights(Map<String, String> query) throws IOException {
        ChronoUnit[] units = {ChronoUnit.DAYS, ChronoUnit.WEEKS, ChronoUnit.MONTHS};
        ChronoUnit unit = units[Integer.parseInt(query.get("period")) - 1];
        int duration = Integer.parseInt(query.get("duration"));
        ZoneOffset offset = ZoneOffset.ofTotalSeconds(Integer.parseInt(query.get("offset")) * 60);
        ZonedDateTime end = Instant.parse(query.get("endDate")).atZone(offset);
        List<Instant> visits = new ArrayList<>();
        for (JsonElement visit : read("visits.json").getAsJsonArray()) {
            visits.add(Instant.parse(visit.getAsString()));
        }
        JsonArray counts = new JsonArray();
        for (int i = duration - 1; i >= 0; i--) {
            Instant to = end.minus(i, unit).toInstant();
            Instant from = end.minus(i + 1, unit).toInstant();
            int count = 0;
            for (Instant visit : visits) {
                if (visit.isAfter(from) && !visit.isAfter(to)) {
                    count++;
                }
            }
            counts.add(count);
        }
        JsonObject result = new JsonObject();
        result.addProperty("appID", app.get("id").getAsString());
        result.add("visitCounts", counts);
        return result;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static class Unauthorized extends RuntimeException {
    }
}
