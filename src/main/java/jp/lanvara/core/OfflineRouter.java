/*
 * Computes a route offline with the ixrelio routing engine from a segments directory and profile
 * files, then converts the found track into RouteData with coordinate arrays and text cues. The
 * calculate method blocks while the engine runs. The cancel method can be called from another
 * thread: it terminates whichever engine the volatile field holds, and that field is set just
 * before the run and cleared in finally.
 */
package jp.lanvara.core;

import ixrelio.router.OsmNodeNamed;
import ixrelio.router.OsmTrack;
import ixrelio.router.RoutingContext;
import ixrelio.router.RoutingEngine;
import ixrelio.router.LanvaraBridge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class OfflineRouter {
    private volatile RoutingEngine running;

    public void cancel() {
        RoutingEngine engine = running;
        if (engine != null) {
            engine.terminate();
        }
    }

    /**
     * Coordinates are stored as integers in millionths of a degree, offset by 90 and 180 so they
     * stay non-negative; calculate reverses this when it reads the track.
     */
    private OsmNodeNamed node(double y, double x, String name) {
        OsmNodeNamed node = new OsmNodeNamed();
        node.ilat = (int) Math.round((90 + y) * 1_000_000);
        node.ilon = (int) Math.round((180 + x) * 1_000_000);
        node.name = name;
        return node;
    }

    public RouteData calculate(
            File segments, File profiles, double fromY, double fromX,
            double toY, double toX, String mode, boolean avoidToll,
            boolean avoidMotorway
    ) throws Exception {
        // The profiles directory must contain lookups.dat before any engine is built.
        if (!new File(profiles, "lookups.dat").isFile()) {
            throw new IOException("経路プロファイルがありません");
        }

        RoutingContext context = new RoutingContext();
        // "foot" and "bike" each select their own profile file, and any other mode falls back to
        // the car profile.
        context.localFunction = new File(profiles, mode.equals("foot")
                ? "hiking-mountain.brf"
                : mode.equals("bike") ? "trekking.brf" : "car-vario.brf")
                .getAbsolutePath();
        context.memoryclass = 96;
        context.turnInstructionMode = 3;
        context.keyValues = new HashMap<>();
        // Options reach the profile as string key values, with each boolean encoded as "1" or "0".
        context.keyValues.put("turnInstructionMode", "3");
        context.keyValues.put("avoid_toll", avoidToll ? "1" : "0");
        context.keyValues.put("avoid_motorways", avoidMotorway ? "1" : "0");

        RoutingEngine engine = new RoutingEngine(
                null, null, segments,
                new ArrayList<>(Arrays.asList(
                        node(fromY, fromX, "from"),
                        node(toY, toX, "to"))),
                context);

        running = engine;
        engine.quite = true;
        try {
            engine.doRun(180_000);
            if (engine.getErrorMessage() != null) {
                throw new IOException(engine.getErrorMessage());
            }

            OsmTrack track = engine.getFoundTrack();
            // A track with fewer than two nodes is rejected, so RouteData always gets at least one
            // segment.
            if (track == null || track.nodes.size() < 2) {
                throw new IOException("経路が見つかりません");
            }

            double[] lat = new double[track.nodes.size()];
            double[] lon = new double[lat.length];
            for (int i = 0; i < lat.length; i++) {
                lat[i] = track.nodes.get(i).getILat() / 1_000_000.0 - 90;
                lon[i] = track.nodes.get(i).getILon() / 1_000_000.0 - 180;
            }

            List<RouteData.Cue> cues = new ArrayList<>();
            // Each hint supplies a track node index as the cue position, plus the command and exit
            // values that RouteData.instruction turns into text.
            for (int[] hint : LanvaraBridge.hints(track)) {
                cues.add(new RouteData.Cue(
                        hint[0], RouteData.instruction(hint[1], hint[2])));
            }
            // A final cue at the last node is always added; RouteData's stable sort keeps it after
            // any hint that shares that index.
            cues.add(new RouteData.Cue(lat.length - 1, "目的地付近です"));

            return new RouteData(lat, lon, cues, track.getTotalSeconds(),
                    mode, avoidToll, avoidMotorway);
        } finally {
            running = null;
        }
    }
}
