// Stand-in for the online routing service that OnlineRoutes calls, which can't be reached here: a
// small HTTP server on the loopback address. It answers GET
// /routed-{mode}/route/v1/{profile}/{lon},{lat};{lon},{lat} with the part of the service's answer
// that OnlineRoutes.reroute reads, computed by the routing stand-in (ixrelio.router) over the
// OpenStreetMap XML extracts of one folder with the mode's profile.
// Run: java -cp target/classes routeservice.RouteServer EXTRACTS-DIR PROFILES-DIR PORT
package routeservice;

import com.sun.net.httpserver.HttpServer;

import ixrelio.router.OsmNodeNamed;
import ixrelio.router.OsmTrack;
import ixrelio.router.RoutingContext;
import ixrelio.router.RoutingEngine;
import ixrelio.router.VoiceHint;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.lanvara.core.Geo;

public final class RouteServer {
    private static final Pattern ROUTE = Pattern.compile(
            "/routed-(car|foot|bike)/route/v1/\\w+/([-\\d.]+),([-\\d.]+);([-\\d.]+),([-\\d.]+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), new File(args[1]), Integer.parseInt(args[2]));
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free one. */
    public static HttpServer start(File extracts, File profiles, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Matcher m = ROUTE.matcher(exchange.getRequestURI().getPath());
            byte[] body = (m.matches() ? route(extracts, profiles, m) : "{\"code\":\"InvalidUrl\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(m.matches() ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        return server;
    }

    private static String route(File extracts, File profiles, Matcher m) {
        RoutingContext context = new RoutingContext();
        context.localFunction = new File(profiles, m.group(1).equals("foot") ? "hiking-mountain.brf"
                : m.group(1).equals("bike") ? "trekking.brf" : "car-vario.brf").getPath();
        context.keyValues = new HashMap<>();
        RoutingEngine engine = new RoutingEngine(null, null, extracts,
                List.of(node(m.group(3), m.group(2)), node(m.group(5), m.group(4))), context);
        engine.doRun(60_000);
        OsmTrack track = engine.getFoundTrack();
        if (track == null || track.nodes.size() < 2) return "{\"code\":\"NoRoute\"}";

        int n = track.nodes.size();
        double[] lat = new double[n], lng = new double[n];
        StringBuilder coordinates = new StringBuilder();
        double distance = 0;
        for (int i = 0; i < n; i++) {
            lat[i] = track.nodes.get(i).getILat() / 1e6 - 90;
            lng[i] = track.nodes.get(i).getILon() / 1e6 - 180;
            if (i > 0) distance += Geo.distance(lat[i - 1], lng[i - 1], lat[i], lng[i]);
            coordinates.append(i > 0 ? "," : "").append(point(lat[i], lng[i]));
        }
        StringBuilder steps = new StringBuilder(step(lat[0], lng[0], "depart", ""));
        for (VoiceHint h : track.voiceHints.list) {
            steps.append(',').append(step(lat[h.indexInTrack], lng[h.indexInTrack], "turn", modifier(h.cmd)));
        }
        steps.append(',').append(step(lat[n - 1], lng[n - 1], "arrive", ""));
        return String.format(Locale.US, "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\","
                + "\"coordinates\":[%s]},\"distance\":%.1f,\"duration\":%d,\"legs\":[{\"steps\":[%s]}]}]}",
                coordinates, distance, track.getTotalSeconds(), steps);
    }

    private static OsmNodeNamed node(String lat, String lon) {
        OsmNodeNamed node = new OsmNodeNamed();
        node.ilat = (int) Math.round((90 + Double.parseDouble(lat)) * 1_000_000);
        node.ilon = (int) Math.round((180 + Double.parseDouble(lon)) * 1_000_000);
        return node;
    }

    private static String point(double lat, double lng) {
        return String.format(Locale.US, "[%.6f,%.6f]", lng, lat);
    }

    private static String step(double lat, double lng, String type, String modifier) {
        return "{\"maneuver\":{\"location\":" + point(lat, lng) + ",\"type\":\"" + type
                + "\",\"modifier\":\"" + modifier + "\"},\"name\":\"\"}";
    }

    private static String modifier(int cmd) {
        return switch (cmd) {
            case 2 -> "left";
            case 3 -> "slight left";
            case 4 -> "sharp left";
            case 5 -> "right";
            case 6 -> "slight right";
            case 7 -> "sharp right";
            default -> "uturn";
        };
    }
}
