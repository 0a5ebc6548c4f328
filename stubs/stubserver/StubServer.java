// Stand-in for the servers the code calls, which can't be had here: one small HTTP server on the
// loopback address and a free port (or a given one, to come back after stop()). Each service has
// its handlers below; they answer from what each request carries and from the files handed to the
// server, and every request is kept so that a caller can see what was sent.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

    private final HttpServer server;
    private final File files;
    private final List<String> requests = new ArrayList<>();
    private final Map<String, String> aliases = new HashMap<>();

    /**
     * @param files the folder of files the handlers serve or build their answers from
     * @param port  0 for a free port
     */
    public StubServer(File files, int port) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // the measurement server
        server.createContext("/mobinit.json", measurementBootstrap());
        server.createContext("/mobVisit.json", measurementVisit());
        server.createContext("/event.gif", measurementEvent());
        // the proximity cloud
        server.createContext("/api/v3/devices/", proximityDevice());
        server.createContext("/api/v5/beacons/nearby", proximityNearby());
        server.createContext("/api/v4/beacons/logs", proximityLogs());
        server.createContext("/hook", webhook());
        // the ad SDK's servers: configuration, ads, waypoints and events, supplemental data
        server.createContext("/config", adConfiguration());
        server.createContext("/ad", adServer());
        server.createContext("/beacon", trackingBeacon());
        server.createContext("/waypoints", waypoints());
        server.createContext("/events", attributionEvents());
        server.createContext("/payload", payloads());
        // the radar status server: /201303/MEMBER/MAP/radarinfo/status
        server.createContext("/201303/", radarStatus());
        // the feed and ad tag server: /feeds/NAME serves the file NAME, its "{server}" made this
        // server's URL
        server.createContext("/feeds/", feeds());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** host:port, as a server names its own host to its clients. */
    public String getHost() {
        return server.getAddress().getHostString() + ":" + getPort();
    }

    public String getUrl() {
        return "http://" + getHost();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received so far whose path starts with the given one, as path?query. */
    public List<String> getRequests(String path) {
        List<String> found = new ArrayList<>();
        synchronized (requests) {
            for (String request : requests) {
                if (request.startsWith(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }

    private abstract class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            String sent = new String(readAll(exchange.getRequestBody()), "UTF-8");
            synchronized (requests) {
                requests.add(exchange.getRequestURI() + (sent.isEmpty() ? "" : " " + sent));
            }
            byte[] body;
            int status = 200;
            try {
                body = answer(exchange, sent.isEmpty() ? query(exchange) : json(sent));
            } catch (IllegalArgumentException e) {
                status = 400;
                body = e.getMessage().getBytes("UTF-8");
            } catch (Exception e) {
                status = 500;
                body = String.valueOf(e).getBytes("UTF-8");
            }
            // no kept-alive connections, so that a stopped server is gone for its clients at once
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }

        abstract byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception;
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A JSON body's top-level values, as strings. */
    private static Map<String, String> json(String body) {
        Map<String, String> params = new HashMap<>();
        try {
            JSONObject json = new JSONObject(body);
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("not JSON");
        }
        return params;
    }

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(new File(files, name).toPath()), "UTF-8");
    }

    private static String require(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing " + name);
        }
        return value;
    }

    /**
     * The measurement bootstrap: the settings file mobinit.json, with this server as the host of the
     * later requests and a new session for the api key.
     */
    private HttpHandler measurementBootstrap() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                require(params, "apikey");
                JSONObject bootstrap = new JSONObject(file("mobinit.json"));
                bootstrap.put("a", exchange.getRequestHeaders().getFirst("Host"));
                bootstrap.put("sessid", UUID.randomUUID().toString());
                return bootstrap.toString().getBytes("UTF-8");
            }
        };
    }

    /** A visit of a session gets a new impression id. */
    private HttpHandler measurementVisit() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                require(params, "apikey");
                require(params, "sessid");
                return new JSONObject().put("impid", UUID.randomUUID().toString()).toString().getBytes("UTF-8");
            }
        };
    }

    /** Events are taken for an impression; the answer has no body. */
    private HttpHandler measurementEvent() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) {
                require(params, "impid");
                return new byte[0];
            }
        };
    }

    /**
     * The proximity cloud's device calls, /api/v3/devices/ID/register and /alias: a registration
     * gets the settings in elnotec_registration.json with the device's alias; an alias call sets
     * the alias given, or removes it.
     */
    private HttpHandler proximityDevice() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                String[] path = exchange.getRequestURI().getPath().split("/");
                String device = path[4];
                if (path.length == 6 && "register".equals(path[5])) {
                    require(params, "application_id");
                    JSONObject registration = new JSONObject(file("elnotec_registration.json"));
                    synchronized (aliases) {
                        registration.putOpt("alias", aliases.get(device));
                    }
                    return registration.toString().getBytes("UTF-8");
                }
                if (path.length == 6 && "alias".equals(path[5])) {
                    String alias = params.get("alias");
                    synchronized (aliases) {
                        if (alias == null) {
                            aliases.remove(device);
                        } else {
                            aliases.put(device, alias);
                        }
                    }
                    return new JSONObject().putOpt("alias", alias).toString().getBytes("UTF-8");
                }
                throw new IllegalArgumentException("no such call");
            }
        };
    }

    /**
     * Nearby: the actions and signals of elnotec_nearby.json; geofences only within the radius of
     * its meta around the location the request gives.
     */
    private HttpHandler proximityNearby() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                require(params, "device_id");
                JSONObject nearby = new JSONObject(file("elnotec_nearby.json"));
                if (params.get("loc") != null) {
                    JSONObject loc = new JSONObject(params.get("loc"));
                    double radius = nearby.getJSONObject("meta").getDouble("radius_meters");
                    org.json.JSONArray signals = nearby.getJSONArray("signals");
                    org.json.JSONArray kept = new org.json.JSONArray();
                    for (int i = 0; i < signals.length(); i++) {
                        JSONObject location = signals.getJSONObject(i).optJSONObject("location");
                        if (location == null || meters(loc.getDouble("lat"), loc.getDouble("lon"),
                                location.getDouble("lat"), location.getDouble("lon")) <= radius) {
                            kept.put(signals.get(i));
                        }
                    }
                    nearby.put("signals", kept);
                }
                // an action URL given from this server's root is made absolute
                org.json.JSONArray actions = nearby.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    String url = actions.getJSONObject(i).optString("url");
                    if (url.startsWith("/")) {
                        actions.getJSONObject(i).put("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + url);
                    }
                }
                return nearby.toString().getBytes("UTF-8");
            }
        };
    }

    private static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Logs are taken for a device and an application. */
    private HttpHandler proximityLogs() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                require(params, "device_id");
                require(params, "application_id");
                return "{}".getBytes("UTF-8");
            }
        };
    }

    /** A webhook takes the trigger and action an SDK posts and echoes the action's id. */
    private HttpHandler webhook() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                JSONObject action = new JSONObject(require(params, "action"));
                require(params, "trigger");
                return new JSONObject().put("received", action.getString("id")).toString().getBytes("UTF-8");
            }
        };
    }

    /**
     * The ad SDK's configuration: the configs that sdkconfig.json holds for the partner keyword,
     * with status 0; an unknown keyword gets status 1 and no configs.
     */
    private HttpHandler adConfiguration() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                String keyword = require(params, "partnerKeyword");
                require(params, "version");
                require(params, "bundleID");
                require(params, "platform");
                JSONObject partners = new JSONObject(file("sdkconfig.json"));
                JSONObject answer = new JSONObject();
                if (partners.has(keyword)) {
                    answer.put("status", new JSONObject().put("code", 0).put("message", "success"));
                    // an endpoint given from this server's root is made absolute
                    JSONObject configs = partners.getJSONObject(keyword);
                    for (java.util.Iterator<String> names = configs.keys(); names.hasNext(); ) {
                        String name = names.next();
                        configs.put(name, configs.getString(name).replace("=/", "=http://" + exchange.getRequestHeaders().getFirst("Host") + "/"));
                    }
                    answer.put("configs", configs);
                } else {
                    answer.put("status", new JSONObject().put("code", 1).put("message", "unknown partner keyword"));
                }
                return answer.toString().getBytes("UTF-8");
            }
        };
    }

    /**
     * Ads: the markup file ad_PLACEMENT.html, in an ads document of the requested size; no file
     * means no ad (an empty ads document).
     */
    private HttpHandler adServer() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                String placement = require(params, "placement");
                require(params, "appid");
                File markup = new File(files, "ad_" + placement + ".html");
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.getResponseHeaders().set("x-vrv-request-id", UUID.randomUUID().toString());
                if (!markup.exists()) {
                    return "<ads></ads>".getBytes("UTF-8");
                }
                String ad = "<ads><ad width=\"" + require(params, "w") + "\" height=\"" + require(params, "h") + "\"><![CDATA["
                        + file(markup.getName()) + "]]></ad></ads>";
                return ad.getBytes("UTF-8");
            }
        };
    }

    /** Waypoints: those of waypoints.json within its radius_meters of the location sent. */
    private HttpHandler waypoints() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                require(params, "ui");
                double lat = Double.parseDouble(require(params, "lat"));
                double lon = Double.parseDouble(require(params, "lon"));
                JSONObject all = new JSONObject(file("waypoints.json"));
                org.json.JSONArray waypoints = all.getJSONArray("waypoints");
                org.json.JSONArray kept = new org.json.JSONArray();
                for (int i = 0; i < waypoints.length(); i++) {
                    JSONObject waypoint = waypoints.getJSONObject(i);
                    if (meters(lat, lon, waypoint.getDouble("latitude"), waypoint.getDouble("longitude")) <= all.getDouble("radius_meters")) {
                        kept.put(waypoint);
                    }
                }
                return new JSONObject().put("waypoints", kept).toString().getBytes("UTF-8");
            }
        };
    }

    /** Attribution events are taken as a monitorevents list. */
    private HttpHandler attributionEvents() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                int taken = new org.json.JSONArray(require(params, "monitorevents")).length();
                return new JSONObject().put("taken", taken).toString().getBytes("UTF-8");
            }
        };
    }

    /** Supplemental data payloads are taken for a device. */
    private HttpHandler payloads() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                require(params, "deviceId");
                return "{}".getBytes("UTF-8");
            }
        };
    }

    /** A tracking beacon is taken for its token and the device's id; it has no answer body. */
    private HttpHandler trackingBeacon() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) {
                require(params, "t");
                require(params, "ui");
                return new byte[0];
            }
        };
    }

    /** The radar sites' status: the GeoJSON of radarinfo_status.json, for a member's map. */
    private HttpHandler radarStatus() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                String[] path = exchange.getRequestURI().getPath().split("/");
                if (path.length != 6 || !"radarinfo".equals(path[4]) || !"status".equals(path[5])) {
                    throw new IllegalArgumentException("not a status path");
                }
                return file("radarinfo_status.json").getBytes("UTF-8");
            }
        };
    }

    private HttpHandler feeds() {
        return new Handler() {
            @Override
            byte[] answer(HttpExchange exchange, Map<String, String> params) throws Exception {
                String name = exchange.getRequestURI().getPath().substring("/feeds/".length());
                if (name.isEmpty() || name.contains("/") || !new File(files, name).isFile()) {
                    throw new IllegalArgumentException("no feed " + name);
                }
                return file(name).replace("{server}", getUrl()).getBytes("UTF-8");
            }
        };
    }
}
