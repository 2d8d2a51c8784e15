/*
 * Tests OnlineRoutes. reroute calls the URL held in the lanvara.routing.url system property and
 * turns the answer into steps with an index, an arrow and a text; parse turns those steps into
 * RouteData and rejects bad input with specific messages. Each call gets its own loopback
 * HttpServer, which returns a fixed status and body and is stopped afterwards.
 */
package jp.lanvara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.lanvara.core.RouteData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How OnlineRoutes reads the routing service's answer, from a canned answer of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class OnlineRoutesTest {
    /**
     * Builds one step in the relaxed syntax org.json accepts (unquoted keys, single quotes),
     * placed at latitude 35.68 and the given longitude. Extra is appended inside maneuver, for
     * example an exit number.
     */
    private static String step(double lng, String type, String modifier, String extra) {
        return "{maneuver:{location:[" + lng + ",35.68],type:'" + type + "',modifier:'" + modifier + "'" + extra + "}}";
    }

    private static JSONObject reroute(int status, String body) throws Exception {
        // Port 0 picks a free port; the handler sends the body with its UTF-8 byte length.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(status, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        System.setProperty("lanvara.routing.url", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            // Requests a bike route to 35.68, 139.765 from a Location whose coordinates are left
            // at their defaults.
            return OnlineRoutes.reroute(new JSONObject("{mode:'bike',to:{lat:35.68,lng:139.765,name:'X'}}"),
                    new Location("gps"));
        } finally {
            server.stop(0);
        }
    }

    @Test public void stepsBecomeTextsAndArrowsAtTheirPoints() throws Exception {
        // Six geometry points 0.001 degrees apart, with one step on each. The ferry step is step()
        // without its opening brace, with a name and a ferry mode put in front.
        JSONObject r = reroute(200, "{code:'Ok',routes:[{distance:450,duration:120,geometry:{coordinates:"
                + "[[139.76,35.68],[139.761,35.68],[139.762,35.68],[139.763,35.68],[139.764,35.68],[139.765,35.68]]},"
                + "legs:[{steps:[" + step(139.76, "depart", "", "") + "," + step(139.761, "fork", "slight left", "")
                + "," + step(139.762, "roundabout", "right", ",exit:2") + "," + step(139.763, "continue", "uturn", "")
                + ",{name:'渡し',mode:'ferry'," + step(139.764, "turn", "right", "").substring(1) + ","
                + step(139.765, "arrive", "", "") + "]}]}]}");
        JSONArray steps = r.getJSONArray("steps");
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject x = steps.getJSONObject(i);
            s.append(x.getInt("index")).append(x.getString("arrow")).append(x.getString("text")).append('|');
        }
        // Each step's index is the geometry point at its maneuver location, and each maneuver type
        // and modifier gets its own arrow and text.
        assertEquals("0↑経路に沿って出発します|1↰左方向へ進みます|2↻環状交差点の2番目の出口へ進みます|3↶規制を確認して転回します|"
                + "4↱フェリー区間です。運航状況を確認してください|5⚑案内終点付近です|", s.toString());
        // The length comes from the geometry, not the reported 450: five gaps of 0.001 degrees of
        // longitude at 35.68 degrees are about 90.3 m each, 451.6 m in all.
        assertEquals(451.6, r.getDouble("length"), 0.5);
        RouteData route = OnlineRoutes.parse(r);
        // Six steps give five cues; the departure step yields none, so the ferry step is cue 3.
        assertEquals(5, route.cues.size());
        // A ferry cue's text gets the step name appended after " · ".
        assertEquals("フェリー区間です。運航状況を確認してください · 渡し", route.cues.get(3).text);
        assertEquals("bike", route.mode);
    }

    @Test public void serviceRefusalsAndBadRoutesThrow() throws Exception {
        // A code other than Ok gives "no route found", and a non-200 status gives a message with
        // that status.
        assertEquals("経路が見つかりません", assertThrows(IOException.class, () -> reroute(200, "{code:'NoRoute'}")).getMessage());
        assertEquals("経路サービス HTTP 500", assertThrows(IOException.class, () -> reroute(500, "")).getMessage());
        // The second point's latitude is filled in per case; 35.68 gives a valid two-point route.
        String two = "{mode:'car',steps:[],points:[{lat:35.68,lng:139.76},{lat:%s,lng:139.77}]}";
        assertEquals(2, OnlineRoutes.parse(new JSONObject(String.format(two, "35.68"))).lat.length);
        // The cases are a single point (route too large or invalid), latitude 85.1 (invalid
        // coordinates), and mode plane (unsupported mode).
        for (List<String> bad : List.of(List.of("{mode:'car',steps:[],points:[{lat:35.68,lng:139.76}]}", "経路が大きすぎるか不正です"),
                List.of(String.format(two, "85.1"), "座標が不正です"),
                List.of(String.format(two, "35.68").replace("car", "plane"), "未対応の移動方法です"))) {
            assertEquals(bad.get(1), assertThrows(IOException.class, () -> OnlineRoutes.parse(new JSONObject(bad.get(0)))).getMessage());
        }
    }
}
