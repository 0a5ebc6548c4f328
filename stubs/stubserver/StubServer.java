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
            synchronized (requests) {
                requests.add(exchange.getRequestURI().toString());
            }
            byte[] body;
            int status = 200;
            try {
                body = answer(exchange, query(exchange));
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
                JSONObject bootstrap = new JSONObject(new String(Files.readAllBytes(new File(files, "mobinit.json").toPath()), "UTF-8"));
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
}
