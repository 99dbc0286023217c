// Stand-in for the Google Directions server that PeekApp.getGoogleRoutePlanUrl asks (it can't be
// reached from here). It answers GET ?origin=lat,lng&destination=lat,lng with a walking route it
// works out itself: along the origin's street to the destination's latitude, then across to the
// destination, a point at least every ~100 m, in Google's encoded-polyline form.
// Start: java -cp target/classes directions.DirectionsServer [port, default 80], with the URL's
// host mapped to this machine (the JVM's -Djdk.net.hosts.file).
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectionsServer {
    /** About 100 m of latitude, the longest step between two route points. */
    private static final double STEP_DEGREES = 0.001;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("Directions stand-in listening");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", DirectionsServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        // Only origin and destination are read, and only as lat,lng. Google's service also takes
        // addresses there, which get INVALID_REQUEST here, and it honours other parameters such as
        // mode, which are ignored here.
        double[] origin = parseLatLng(query.get("origin"));
        double[] destination = parseLatLng(query.get("destination"));
        String body;
        if (origin == null || destination == null) {
            body = "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        } else {
            String points = encode(walkingRoute(origin, destination)).replace("\\", "\\\\");
            // Carries only the status and one route's overview_polyline, unlike Google's answer,
            // which also has legs, bounds and more.
            body = "{\"status\":\"OK\",\"routes\":[{\"overview_polyline\":{\"points\":\"" + points
                    + "\"}}]}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /** "lat,lng" in degrees, or null when it isn't one. */
    static double[] parseLatLng(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            return parts.length == 2
                    ? new double[] { Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()) }
                    : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Origin, the corner at the destination's latitude, destination: two legs cut into steps. */
    static List<double[]> walkingRoute(double[] origin, double[] destination) {
        double[] corner = { destination[0], origin[1] };
        List<double[]> route = new ArrayList<double[]>();
        route.add(origin);
        addLeg(route, origin, corner);
        addLeg(route, corner, destination);
        return route;
    }

    private static void addLeg(List<double[]> route, double[] from, double[] to) {
        double span = Math.max(Math.abs(to[0] - from[0]), Math.abs(to[1] - from[1]));
        int steps = (int) Math.ceil(span / STEP_DEGREES);
        for (int i = 1; i <= steps; i++) {
            double f = (double) i / steps;
            route.add(new double[] { from[0] + (to[0] - from[0]) * f, from[1] + (to[1] - from[1]) * f });
        }
    }

    /** Google's encoded polyline: each coordinate's change in 1e-5 degrees, zigzag, 5 bits a char. */
    static String encode(List<double[]> points) {
        StringBuilder encoded = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1E5);
            long lng = Math.round(point[1] * 1E5);
            encodeValue(lat - lastLat, encoded);
            encodeValue(lng - lastLng, encoded);
            lastLat = lat;
            lastLng = lng;
        }
        return encoded.toString();
    }

    private static void encodeValue(long delta, StringBuilder encoded) {
        long value = delta < 0 ? ~(delta << 1) : delta << 1;
        while (value >= 0x20) {
            encoded.append((char) ((0x20 | (value & 0x1f)) + 63));
            value >>= 5;
        }
        encoded.append((char) (value + 63));
    }
}
