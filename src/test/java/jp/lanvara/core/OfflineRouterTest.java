/*
 * Exercises OfflineRouter.calculate on the sample road extract and the bundled profiles. Each
 * route starts from one fixed origin through the route helper, so the tests differ only in
 * destination, mode and avoid flags. The assertions cover point count, turn cues and where they
 * fall, travel time, the mode echoed back, and the message of each failure. The cancel test writes
 * its own street grid to a temporary directory. A second thread then calls cancel over and over
 * until the search stops.
 */
package jp.lanvara.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** OfflineRouter through the routing stand-in on the sample extract (examples/extracts). */
public class OfflineRouterTest {
    static final File SEGMENTS = new File("examples/extracts");
    static final File PROFILES = new File("src/main/assets/profiles");
    private final OfflineRouter router = new OfflineRouter();

    /**
     * Fixes the origin at 35.6800, 139.7600 so callers name only the destination. Segments stays a
     * parameter so a different extract can be passed in.
     */
    private RouteData route(File segments, double toLat, double toLon, String mode,
            boolean avoidToll, boolean avoidMotorway) throws Exception {
        return router.calculate(segments, PROFILES, 35.6800, 139.7600, toLat, toLon, mode,
                avoidToll, avoidMotorway);
    }

    /**
     * Renders each cue as "index text", where index is the position in the route's point arrays
     * that the cue belongs to. One list assertion then checks both cue order and placement.
     */
    static List<String> cues(RouteData r) {
        return r.cues.stream().map(c -> c.index + " " + c.text).toList();
    }

    @Test public void fastestRouteWithTurnCuesEndingAtTheDestination() throws Exception {
        // Along the motorway, then right at its junction with the street going south.
        RouteData r = route(SEGMENTS, 35.678, 139.766, "car", false, false);
        // Five points: the right-turn cue sits on index 3 and the arrival cue on the last point,
        // index 4.
        assertEquals(5, r.lat.length);
        assertEquals(List.of("3 右折します", "4 目的地付近です"), cues(r));
        assertEquals(35.678, r.lat[4], 1e-6);
        // Travel time of 46 seconds, allowing one second either way.
        assertEquals(46, r.seconds, 1);
        assertEquals("car", r.mode);
    }

    @Test public void avoidingTollsOrMotorwaysTakesOtherRoads() throws Exception {
        // Without any avoidance the same destination takes 4 points; this is the baseline for the
        // avoiding routes below.
        assertEquals(4, route(SEGMENTS, 35.68, 139.766, "car", false, false).lat.length);
        // Without the motorway: south, left onto the toll road, left again at its end.
        RouteData noMotorway = route(SEGMENTS, 35.68, 139.766, "car", false, true);
        // Left turns at indices 1 and 4 and arrival at 5, so this route has six points, two more
        // than the baseline.
        assertEquals(List.of("1 左折します", "4 左折します", "5 目的地付近です"), cues(noMotorway));
        // The motorway is tolled too: only the free street further south is left.
        RouteData noToll = route(SEGMENTS, 35.68, 139.766, "car", true, false);
        // Avoiding tolls also rules out the motorway, so the route detours: 8 points, with the
        // fourth at latitude 35.676, further south than the other routes.
        assertEquals(8, noToll.lat.length);
        assertEquals(35.676, noToll.lat[3], 1e-6);
    }

    @Test public void modePicksTheProfile() throws Exception {
        // Walking takes the footway beside the motorway, which cars may not use.
        RouteData foot = route(SEGMENTS, 35.68, 139.766, "foot", false, false);
        assertEquals(3, foot.lat.length);
        // The second point at 35.6797 lies on the footway, which the car profile does not use.
        assertEquals(35.6797, foot.lat[1], 1e-6);
        assertEquals("foot", foot.mode);
    }

    @Test public void failuresEndWithTheirMessage() throws Exception {
        // A destination no road from the origin reaches gives "経路が見つかりません" (no route found).
        assertEquals("経路が見つかりません",
                assertThrows(IOException.class, () -> route(SEGMENTS, 35.6795, 139.7752, "car", false, false)).getMessage());
        // A destination far from any road fails earlier, saying there is no passable road near the
        // destination.
        assertEquals("目的地の近くに通れる道路がありません",
                assertThrows(IOException.class, () -> route(SEGMENTS, 35.0, 139.0, "car", false, false)).getMessage());
        // An empty profiles directory fails with "経路プロファイルがありません" (no routing profile).
        File empty = Files.createTempDirectory("profiles").toFile();
        assertEquals("経路プロファイルがありません", assertThrows(IOException.class, () -> router.calculate(
                SEGMENTS, empty, 35.68, 139.76, 35.68, 139.766, "car", false, false)).getMessage());
    }

    @Test public void cancelFromAnotherThreadStopsTheSearch() throws Exception {
        // A 120 x 120 street grid takes long enough to load that the cancel lands mid-search.
        File dir = Files.createTempDirectory("grid").toFile();
        // Node i gets row i / n (integer division) and column i % n on a 0.001-degree lattice; for
        // example, i = 121 with n = 120 lies at 35.001, 139.001.
        StringBuilder x = new StringBuilder("<osm>");
        int n = 120;
        for (int i = 0; i < n * n; i++) {
            x.append("<node id=\"").append(i).append("\" lat=\"").append(35 + i / n * 0.001)
                    .append("\" lon=\"").append(139 + i % n * 0.001).append("\"/>");
        }
        // Ways 0 to n-1 are rows (nodes line*n to line*n+n-1). Ways n to 2n-1 are columns, where
        // way n + c holds node k*n + c. All are residential, so the car profile can use each one.
        for (int line = 0; line < 2 * n; line++) {
            x.append("<way>");
            for (int k = 0; k < n; k++) x.append("<nd ref=\"").append(line < n ? line * n + k : k * n + line - n).append("\"/>");
            x.append("<tag k=\"highway\" v=\"residential\"/></way>");
        }
        Files.writeString(new File(dir, "grid.osm").toPath(), x.append("</osm>"));
        AtomicBoolean done = new AtomicBoolean();
        // Calls cancel in a busy loop, so a cancel is pending whenever the search checks for one.
        // The finally block sets done, so the thread also ends when the assertion fails.
        Thread canceller = new Thread(() -> { while (!done.get()) router.cancel(); });
        canceller.start();
        try {
            assertEquals("経路探索を中止しました", assertThrows(IOException.class,
                    () -> router.calculate(dir, PROFILES, 35, 139, 35.119, 139.119, "car", false, false)).getMessage());
        } finally {
            done.set(true);
        }
    }
}
