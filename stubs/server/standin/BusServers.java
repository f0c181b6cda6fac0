/*
 * Each path is bound to an Answer wrapped by handler, which merges the query string and form body
 * into one map, returns the result as JSON and replies 400 with the exception text on failure. The
 * csTravel paths first pass the WH field through decrypt, then read the same fields as their
 * public_travel twins. Run line ids are businessId plus a direction digit, and station ids add a
 * dash and the 1-based order, which cars splits apart again. The key pair exists only in this
 * instance, so the app needs its settings before querying.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the servers the app talks to, which can't be reached here: the city bus server
 * (its plain public_travel queries and the RSA-encrypted csTravel ones), the line search, and the
 * arrival-time gateway. One HTTP server on 127.0.0.1 answers them all from lines.json beside this
 * file, computing each answer from the request. It makes its own RSA key pair: the app must get
 * its public key as cs.key to encrypt what this server decrypts.
 */
public class BusServers {
    private static final Gson GSON = new Gson();
    private static final int MINUTES_PER_STOP = 2;

    private final List<LineData> lines;
    private final KeyPair keys;
    private final HttpServer server;

    static class LineData {
        String lineNo;
        String businessId;
        String beginStation;
        String endStation;
        List<String> lineIds;
        String ticketPrice;
        String runtime;
        List<List<String>> stations;
        List<BusData> buses;
    }

    static class BusData {
        String plate;
        int dir;
        int order;
        int distance;
    }

    private BusServers(int port) throws Exception {
        lines = GSON.fromJson(new String(Files.readAllBytes(Paths.get("stubs/server/lines.json")), StandardCharsets.UTF_8),
                new TypeToken<List<LineData>>() {
                }.getType());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/searchCSLine", handler(new Answer() {
            public Object answer(Map<String, String> q) {
                return searchLine(q.get("line"));
            }
        }));
        server.createContext("/public_travel/lineQuery/queryStationByLinename", handler(new Answer() {
            public Object answer(Map<String, String> q) {
                return stations(q.get("linename"));
            }
        }));
        server.createContext("/csTravel/lineQuery/queryStationByLinename", handler(new Answer() {
            public Object answer(Map<String, String> q) throws Exception {
                return stations(decrypt(q).get("linename"));
            }
        }));
        server.createContext("/public_travel/car/queryCar", handler(new Answer() {
            public Object answer(Map<String, String> q) {
                return cars(q);
            }
        }));
        server.createContext("/csTravel/car/queryCar", handler(new Answer() {
            public Object answer(Map<String, String> q) throws Exception {
                return cars(decrypt(q));
            }
        }));
        server.createContext("/chelaile", handler(new Answer() {
            public Object answer(Map<String, String> q) {
                return cheLaile(q.get("lineId"), Integer.parseInt(q.get("targetOrder")));
            }
        }));
        server.start();
    }

    /** Starts the servers on the given port (0: a free one). */
    public static BusServers start(int port) throws Exception {
        return new BusServers(port);
    }

    /** The settings that point the app at this server, as system properties. */
    public Map<String, String> settings() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("cs.url", base);
        settings.put("search.url", base + "/searchCSLine");
        settings.put("chelaile.url", base + "/chelaile");
        settings.put("cs.key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        return settings;
    }

    public static void main(String[] args) throws Exception {
        BusServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (Map.Entry<String, String> setting : servers.settings().entrySet()) {
            System.out.println("-D" + setting.getKey() + "=" + setting.getValue());
        }
    }

    private List<Map<String, Object>> searchLine(String query) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (LineData line : lines) {
            if (!line.lineNo.contains(query)) {
                continue;
            }
            Map<String, Object> json = new HashMap<>();
            json.put("lineNo", line.lineNo);
            json.put("lineId", line.lineIds.isEmpty() ? "" : line.lineIds.get(0));
            json.put("businessId", line.businessId);
            json.put("beginStation", line.beginStation);
            json.put("endStation", line.endStation);
            json.put("ticketPrice", line.ticketPrice);
            json.put("runtime", line.runtime);
            found.add(json);
        }
        return found;
    }

    private List<Map<String, Object>> stations(String lineNo) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (LineData line : lines) {
            for (int dir = 0; line.lineNo.equals(lineNo) && dir < line.stations.size(); dir++) {
                for (int order = 1; order <= line.stations.get(dir).size(); order++) {
                    Map<String, Object> json = new HashMap<>();
                    json.put("RUNLINEID", line.businessId + dir);
                    json.put("SORTID", String.valueOf(order));
                    json.put("STATIONNAME", line.stations.get(dir).get(order - 1));
                    json.put("STATIONID", line.businessId + dir + "-" + order);
                    json.put("UPDOWN", dir == 0 ? "UPRUN" : "DOWNRUN");
                    found.add(json);
                }
            }
        }
        return found;
    }

    /** The buses of a run line that have not yet passed the station, nearest first. */
    private List<Map<String, Object>> cars(Map<String, String> q) {
        String runLineId = q.get("runlineid");
        String[] station = q.get("stationid").split("-");
        int target = Integer.parseInt(station[1]);
        List<Map<String, Object>> found = new ArrayList<>();
        for (LineData line : lines) {
            for (int dir = 0; station[0].equals(runLineId) && dir < line.stations.size(); dir++) {
                if (!(line.businessId + dir).equals(runLineId)) {
                    continue;
                }
                for (BusData bus : busesTo(line, dir, target)) {
                    Map<String, Object> json = new HashMap<>();
                    json.put("bus_id", bus.plate);
                    json.put("plate_number", bus.plate);
                    json.put("l_station_id", line.businessId + dir + "-" + bus.order);
                    json.put("l_station_name", line.stations.get(dir).get(bus.order - 1));
                    json.put("dis_num", String.valueOf(target - bus.order));
                    found.add(json);
                }
            }
        }
        return found.subList(0, Math.min(found.size(), Integer.parseInt(q.get("carnum"))));
    }

    /**
     * The line of one direction by its arrival-time id; targetOrder outside the line measures to
     * its last station.
     */
    private Map<String, Object> cheLaile(String lineId, int targetOrder) {
        for (LineData line : lines) {
            int dir = line.lineIds.indexOf(lineId);
            if (dir < 0) {
                continue;
            }
            List<String> names = line.stations.get(dir);
            int target = targetOrder >= 1 && targetOrder <= names.size() ? targetOrder : names.size();
            String[] times = line.runtime.split("@@")[0].replace("夏", "").split("--");
            Map<String, Object> info = new HashMap<>();
            info.put("lineId", lineId);
            info.put("name", line.lineNo);
            info.put("startSn", names.get(0));
            info.put("endSn", names.get(names.size() - 1));
            info.put("firstTime", times[0]);
            info.put("lastTime", times[1]);
            info.put("price", line.ticketPrice);
            info.put("stationNum", names.size());
            List<Map<String, Object>> stations = new ArrayList<>();
            for (int order = 1; order <= names.size(); order++) {
                Map<String, Object> station = new HashMap<>();
                station.put("sId", lineId + "-" + order);
                station.put("sn", names.get(order - 1));
                station.put("order", order);
                stations.add(station);
            }
            List<Map<String, Object>> buses = new ArrayList<>();
            for (BusData bus : busesTo(line, dir, Integer.MAX_VALUE)) {
                List<Map<String, Object>> travels = new ArrayList<>();
                if (bus.order <= target) {
                    // A bus still on its way to its station needs one minute more.
                    long minutes = MINUTES_PER_STOP * (target - bus.order) + (bus.distance > 0 ? 1 : 0);
                    travels.add(Collections.<String, Object>singletonMap("arrivalTime", System.currentTimeMillis() + minutes * 60000));
                }
                Map<String, Object> json = new HashMap<>();
                json.put("busId", bus.plate);
                json.put("plateNumber", bus.plate);
                json.put("order", bus.order);
                json.put("distanceToSc", bus.distance);
                json.put("travels", travels);
                buses.add(json);
            }
            List<Map<String, Object>> otherlines = new ArrayList<>();
            if (line.lineIds.size() > 1) {
                otherlines.add(Collections.<String, Object>singletonMap("lineId", line.lineIds.get(1 - dir)));
            }
            Map<String, Object> json = new HashMap<>();
            json.put("line", info);
            json.put("stations", stations);
            json.put("buses", buses);
            json.put("otherlines", otherlines);
            json.put("targetOrder", target);
            return json;
        }
        return null;
    }

    /** The buses of a direction at or before the target order, nearest first. */
    private static List<BusData> busesTo(LineData line, int dir, int target) {
        List<BusData> found = new ArrayList<>();
        for (BusData bus : line.buses) {
            if (bus.dir == dir && bus.order <= target) {
                found.add(bus);
            }
        }
        found.sort((a, b) -> b.order - a.order);
        return found;
    }

    /** The form field WH, RSA-encrypted with this server's public key, as its own fields. */
    private Map<String, String> decrypt(Map<String, String> q) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        String plain = new String(cipher.doFinal(Base64.getDecoder().decode(q.get("WH"))), StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        for (String pair : plain.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], kv[1]);
        }
        return fields;
    }

    interface Answer {
        Object answer(Map<String, String> q) throws Exception;
    }

    /** Reads the query string and a form body into one map, answers with JSON or a 400. */
    private static HttpHandler handler(final Answer answer) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body;
                int status = 200;
                try {
                    Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
                    q.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                    body = GSON.toJson(answer.answer(q)).getBytes(StandardCharsets.UTF_8);
                } catch (Exception e) {
                    status = 400;
                    body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        };
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
