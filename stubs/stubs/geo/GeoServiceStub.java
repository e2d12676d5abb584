// Plain stand-in for Google's geocoding and time zone web service (maps.googleapis.com), which
// can't be reached here: a small local HTTP server answering the two calls ContactShareActivity
// makes through the real google-maps-services client, from an address table it is started with.
// Point the client at it with Constants.TZ_BASE_URL = getBaseUrl() (and a TZ_API_KEY that starts
// with "AIza", which the client requires).
package stubs.geo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeoServiceStub {

    /** One row of the address table. */
    public static class Place {
        final double lat;
        final double lng;
        final String timeZoneId;

        public Place(double lat, double lng, String timeZoneId) {
            this.lat = lat;
            this.lng = lng;
            this.timeZoneId = timeZoneId;
        }
    }

    private final Map<String, Place> places;
    private final HttpServer server;

    /** Starts serving on 127.0.0.1, on a free port, at once. */
    public GeoServiceStub(Map<String, Place> places) throws IOException {
        this.places = places;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maps/api/geocode/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The key is never checked and the address must match exactly; the real service
                // answers REQUEST_DENIED to a bad key.
                Place place = GeoServiceStub.this.places.get(query(exchange).get("address"));
                if (place == null)
                    reply(exchange, "{\"status\":\"ZERO_RESULTS\",\"results\":[]}");
                else
                    reply(exchange, String.format(Locale.ROOT,
                            "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":{\"lat\":%f,\"lng\":%f}}}]}",
                            place.lat, place.lng));
            }
        });
        server.createContext("/maps/api/timezone/json", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // location=lat,lng as the client writes it
                String[] location = query(exchange).get("location").split(",");
                double lat = Double.parseDouble(location[0]);
                double lng = Double.parseDouble(location[1]);
                for (Place place : GeoServiceStub.this.places.values()) {
                    // Only points within 1e-6 degrees of a table row get a zone; the real service
                    // answers for nearly any place.
                    if (Math.abs(place.lat - lat) < 1e-6 && Math.abs(place.lng - lng) < 1e-6) {
                        reply(exchange, "{\"status\":\"OK\",\"timeZoneId\":\"" + place.timeZoneId + "\"}");
                        return;
                    }
                }
                reply(exchange, "{\"status\":\"ZERO_RESULTS\"}");
            }
        });
        server.start();
    }

    /** The value for Constants.TZ_BASE_URL. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
