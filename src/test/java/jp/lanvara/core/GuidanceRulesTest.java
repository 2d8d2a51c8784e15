/*
 * Checks the rules of RouteData, Geo, Navigator and OnlineGuide against synthetic routes. line
 * builds a straight eastward route with one right-turn cue, and at converts a fractional vertex
 * index into the longitude of a point on that route. Each guidance test feeds a series of fixes
 * with rising time stamps and checks the text, speech, reroute and arrival results step by step,
 * so the order of the calls matters.
 */
package jp.lanvara.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The rules that offline (Navigator) and online (OnlineGuide) guidance rest on. */
public class GuidanceRulesTest {
    /** An eastward line of n vertices 0.001° (about 90 m) apart, with a right turn at vertex 5. */
    static RouteData line(int n) {
        // All points are at latitude 35.68 with 0.001° of longitude between them; the route's
        // duration is 600 s.
        double[] lat = new double[n], lon = new double[n];
        for (int i = 0; i < n; i++) { lat[i] = 35.68; lon[i] = 139.76 + i * 0.001; }
        return new RouteData(lat, lon, List.of(new RouteData.Cue(5, "右折します")), 600, "car", false, false);
    }

    /**
     * For example, at(3.2) lies a fifth of the way from vertex 3 to vertex 4.
     */
    static double at(double vertex) { return 139.76 + vertex * 0.001; }

    @Test public void routeDataKeepsCuesOnItsVerticesInOrder() {
        // The cues at 9 and -1 fall outside the three vertices and are dropped, and the others
        // come back sorted by vertex.
        RouteData r = new RouteData(new double[] {35.68, 35.68, 35.68}, new double[] {139.76, 139.761, 139.762},
                List.of(new RouteData.Cue(2, "b"), new RouteData.Cue(9, "x"), new RouteData.Cue(-1, "y"),
                        new RouteData.Cue(1, "a")), 0, "car", false, false);
        assertEquals(List.of("a", "b"), r.cues.stream().map(c -> c.text).toList());
        // Two segments of about 90.35 m each give about 180.7 m.
        assertEquals(180.7, r.length(), 0.5);
        assertEquals("環状交差点の 2 番目の出口へ進みます", RouteData.instruction(13, -2));
        // 999.6 m rounds up to 1000 m and stays in metres, while 1234 m is shown as 1.2 km.
        assertEquals("1000 m", Geo.distanceText(999.6));
        assertEquals("1.2 km", Geo.distanceText(1234));
    }

    @Test public void navigatorSpeaksInStagesSpacedApart() {
        Navigator nav = new Navigator(line(10));
        // Vertex 3 is two segments, about 181 m, before the cue at vertex 5; the speech rounds
        // this to 180 m.
        Navigator.Update u = nav.update(35.68, at(3), 5, 10_000);
        assertEquals("181 m 先 · 右折します", u.text);
        assertEquals("およそ 180 メートル先、右折します", u.speech);
        // A second later, with almost the same distance, nothing new is spoken.
        assertNull(nav.update(35.68, at(3.2), 5, 11_000).speech);
        // Stage 2, but within 6.5 s of the last speech.
        assertNull(nav.update(35.68, at(4.6), 5, 13_000).speech);
        // 17 s is 7 s after the last speech at 10 s, so the near-turn stage may speak now.
        assertEquals("まもなく、右折します", nav.update(35.68, at(4.7), 5, 17_000).speech);
        // Past the cue by more than 12 m, only the distance to the destination is left.
        assertEquals("目的地まで 271 m", nav.update(35.68, at(6), 5, 18_000).text);
        Navigator.Update end = nav.update(35.68, at(9), 5, 19_000);
        assertTrue(end.arrived);
        assertEquals("目的地付近に到着しました", end.speech);
    }

    @Test public void navigatorAsksForRerouteOnTheThirdAccurateFixOffTheRoute() {
        Navigator nav = new Navigator(line(40));
        // On the route itself, the cross-track distance is within 1 m of 0.
        assertEquals(0, nav.update(35.68, at(0), 5, 0).crossTrack, 1);
        // Once on the route only a window reaching 1000 m ahead is searched: 2.7 km ahead is off.
        assertFalse(nav.update(35.68, at(30), 5, 1).reroute);
        // 35.682 is 0.002° of latitude, about 222 m, north of the route, and this is the first
        // accurate off-route fix.
        assertFalse(nav.update(35.682, at(1), 5, 2).reroute);
        // An inaccurate fix starts the count again.
        assertEquals("GPSの精度が低下しています。安全に確認してください", nav.update(35.682, at(1), 60, 3).text);
        assertFalse(nav.update(35.682, at(1), 5, 4).reroute);
        assertFalse(nav.update(35.682, at(1), 5, 5).reroute);
        // This is the third accurate off-route fix in a row after the reset, so it asks for a
        // reroute.
        Navigator.Update u = nav.update(35.682, at(1), 5, 6);
        assertTrue(u.reroute);
        assertEquals("経路から離れています · 再探索待ち", u.text);
    }

    @Test public void onlineGuideRejectsRoutesWithoutLength() {
        // A single vertex, and two identical vertices with zero length, are both rejected.
        assertThrows(IllegalArgumentException.class, () -> new OnlineGuide(new RouteData(
                new double[] {35.68}, new double[] {139.76}, List.of(), 0, "car", false, false)));
        assertThrows(IllegalArgumentException.class, () -> new OnlineGuide(new RouteData(
                new double[] {35.68, 35.68}, new double[] {139.76, 139.76}, List.of(), 0, "car", false, false)));
    }

    @Test public void onlineGuidePausesOnDoubtfulFixesAndCountsOnlyFreshOnes() {
        OnlineGuide guide = new OnlineGuide(line(10));
        long now = 1_000_000;
        // An accuracy of 51 m already pauses guidance.
        assertEquals("GPSを確認中 · 案内を一時停止", guide.update(35.68, at(0), 51, now, now).text);
        // Fixes stamped more than 15 s before now, or more than 10 s after it, are not counted as
        // accurate.
        assertFalse(guide.update(35.68, at(0), 5, now - 15_001, now).accurate);
        assertFalse(guide.update(35.68, at(0), 5, now + 10_001, now).accurate);
        OnlineGuide.Update u = guide.update(35.68, at(3), 5, now, now);
        // The first cue, index 0, is the right turn about 180 m ahead.
        assertEquals(0, u.cue);
        assertEquals("およそ 180 メートル先、右折します", u.speech);
        // More than 90 m behind the progress counts as off the route; a repeated stamp does not count.
        assertFalse(guide.update(35.68, at(1.5), 5, now + 1, now).reroute);
        assertFalse(guide.update(35.68, at(1.5), 5, now + 1, now).reroute);
        // 35.681 is about 111 m north of the route; the next two fresh stamps make the second and
        // third counted fixes, and the third asks for a reroute.
        assertFalse(guide.update(35.681, at(4), 5, now + 2, now).reroute);
        assertTrue(guide.update(35.681, at(4), 5, now + 3, now).reroute);
        assertEquals("まもなく、右折します", guide.update(35.68, at(4.7), 5, now + 7_000, now + 7_000).speech);
        OnlineGuide.Update end = guide.update(35.68, at(9), 5, now + 9_000, now + 9_000);
        assertTrue(end.arrived);
        assertEquals("案内終点付近です。周囲を確認してください。", end.speech);
    }
}
