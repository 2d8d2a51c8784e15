// Stand-in for the routing engine (not served by any registry): loads the OpenStreetMap XML
// extracts of the segments folder and finds the fastest path by the profile's speeds (Dijkstra).
package ixrelio.router;

import ixrelio.mapaccess.OsmExtract;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public final class RoutingEngine {
    public boolean quite;
    private final File segmentDir;
    private final List<OsmNodeNamed> waypoints;
    private final RoutingContext context;
    private volatile boolean terminated;
    private String error;
    private OsmTrack track;
    private long deadline;
    /** Node id to {lat, lon}, and node id to its usable neighbours with the seconds to reach them. */
    private final Map<Long, double[]> nodes = new HashMap<>();
    private final Map<Long, Map<Long, Double>> edges = new HashMap<>();

    public RoutingEngine(String outfileBase, String logfileBase, File segmentDir,
            List<OsmNodeNamed> waypoints, RoutingContext context) {
        this.segmentDir = segmentDir;
        this.waypoints = waypoints;
        this.context = context;
    }

    public void terminate() { terminated = true; }
    public String getErrorMessage() { return error; }
    public OsmTrack getFoundTrack() { return track; }

    public void doRun(long maxMillis) {
        deadline = System.currentTimeMillis() + maxMillis;
        try {
            load();
            track = search(snap(waypoints.get(0), "出発地"), snap(waypoints.get(waypoints.size() - 1), "目的地"));
        } catch (Exception e) {
            error = String.valueOf(e.getMessage());
        }
    }

    private void check() throws IOException {
        if (terminated) throw new IOException("経路探索を中止しました");
        if (System.currentTimeMillis() > deadline) throw new IOException("時間内に経路を計算できませんでした");
    }

    private void load() throws Exception {
        Map<String, Double> speeds = new HashMap<>();
        for (String line : Files.readAllLines(new File(context.localFunction).toPath())) {
            String[] p = line.replaceAll("#.*", "").trim().split("\\s+");
            if (p.length == 2) speeds.put(p[0], Double.parseDouble(p[1]));
        }
        boolean noToll = "1".equals(context.keyValues.get("avoid_toll"));
        boolean noMotorway = "1".equals(context.keyValues.get("avoid_motorways"));
        File[] files = segmentDir.listFiles();
        if (files == null || files.length == 0) throw new IOException("経路データがありません");
        for (File file : files) {
            check();
            OsmExtract x = OsmExtract.read(file);
            nodes.putAll(x.nodes);
            for (OsmExtract.Way w : x.ways) {
                String highway = w.tags.get("highway");
                Double kmh = highway == null ? null : speeds.get(highway);
                if (kmh == null || noToll && "yes".equals(w.tags.get("toll"))
                        || noMotorway && highway.startsWith("motorway")) continue;
                for (int i = 1; i < w.refs.size(); i++) {
                    double[] a = x.nodes.get(w.refs.get(i - 1)), b = x.nodes.get(w.refs.get(i));
                    if (a == null || b == null) continue;
                    double seconds = metres(a, b) / (kmh / 3.6);
                    link(w.refs.get(i - 1), w.refs.get(i), seconds);
                    link(w.refs.get(i), w.refs.get(i - 1), seconds);
                }
            }
        }
    }

    private void link(long from, long to, double seconds) {
        edges.computeIfAbsent(from, k -> new HashMap<>()).merge(to, seconds, Math::min);
    }

    /** The nearest node of a usable way, no more than 1 km away. */
    private long snap(OsmNodeNamed waypoint, String what) throws IOException {
        double[] p = {waypoint.ilat / 1e6 - 90, waypoint.ilon / 1e6 - 180};
        Long best = null;
        double distance = 1000;
        for (long id : edges.keySet()) {
            double d = metres(p, nodes.get(id));
            if (d <= distance) { best = id; distance = d; }
        }
        if (best == null) throw new IOException(what + "の近くに通れる道路がありません");
        return best;
    }

    private OsmTrack search(long from, long to) throws IOException {
        Map<Long, Double> cost = new HashMap<>();
        Map<Long, Long> previous = new HashMap<>();
        PriorityQueue<Map.Entry<Long, Double>> queue = new PriorityQueue<>(Map.Entry.comparingByValue());
        cost.put(from, 0.0);
        queue.add(Map.entry(from, 0.0));
        while (!queue.isEmpty()) {
            check();
            Map.Entry<Long, Double> e = queue.poll();
            long n = e.getKey();
            if (e.getValue() > cost.get(n)) continue;
            if (n == to) break;
            for (Map.Entry<Long, Double> edge : edges.get(n).entrySet()) {
                double c = e.getValue() + edge.getValue();
                if (c < cost.getOrDefault(edge.getKey(), Double.MAX_VALUE)) {
                    cost.put(edge.getKey(), c);
                    previous.put(edge.getKey(), n);
                    queue.add(Map.entry(edge.getKey(), c));
                }
            }
        }
        if (!cost.containsKey(to)) throw new IOException("経路が見つかりません");
        List<Long> path = new ArrayList<>();
        for (Long n = to; n != null; n = previous.get(n)) path.add(n);
        Collections.reverse(path);

        OsmTrack t = new OsmTrack();
        t.seconds = (int) Math.round(cost.get(to));
        for (int i = 0; i < path.size(); i++) {
            OsmNodeNamed node = new OsmNodeNamed();
            node.ilat = (int) Math.round((90 + nodes.get(path.get(i))[0]) * 1_000_000);
            node.ilon = (int) Math.round((180 + nodes.get(path.get(i))[1]) * 1_000_000);
            t.nodes.add(node);
            // Only a junction, a node with more than two neighbours, gets a hint, and only where
            // the path turns.
            if (i == 0 || i == path.size() - 1 || edges.get(path.get(i)).size() < 3) continue;
            int cmd = command(turn(nodes.get(path.get(i - 1)), nodes.get(path.get(i)), nodes.get(path.get(i + 1))));
            if (cmd == 0) continue;
            VoiceHint hint = new VoiceHint();
            hint.indexInTrack = i;
            hint.cmd = cmd;
            t.voiceHints.list.add(hint);
        }
        return t;
    }

    /** Degrees turned at b, positive to the right, in (-180, 180]. */
    private static double turn(double[] a, double[] b, double[] c) {
        double d = bearing(b, c) - bearing(a, b);
        while (d <= -180) d += 360;
        while (d > 180) d -= 360;
        return d;
    }

    private static int command(double turn) {
        double a = Math.abs(turn);
        if (a < 20) return 0;
        if (a < 60) return turn > 0 ? 6 : 3;
        if (a < 135) return turn > 0 ? 5 : 2;
        if (a < 170) return turn > 0 ? 7 : 4;
        return 10;
    }

    /** Degrees clockwise from north, on a local flat projection. */
    private static double bearing(double[] a, double[] b) {
        return Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
    }

    private static double metres(double[] a, double[] b) {
        return Math.hypot((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])) * 111320, (b[0] - a[0]) * 111195);
    }
}
