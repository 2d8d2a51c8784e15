/*
 * Turns route JSON into RouteData, and fetches a fresh route from the current position to the
 * previous route's destination from an OSRM-style HTTP service. reroute builds JSON with the keys
 * parse reads ("points", "steps" with "index" and "type", "mode", "duration"), so its result can
 * be passed straight to parse. Step positions are found by matching each maneuver location to the
 * nearest polyline point.
 */
package jp.lanvara.offline;

import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.lanvara.core.Geo;
import jp.lanvara.core.RouteData;

import org.json.JSONArray;
import org.json.JSONObject;

final class OnlineRoutes {
  /**
   * Needs 2 to 100000 points, each finite with latitude within ±85 and longitude within ±180,
   * otherwise IOException.
   */
  static RouteData parse(JSONObject r) throws Exception {
    JSONArray points = r.getJSONArray("points"); JSONArray steps = r.getJSONArray("steps");
    int n = points.length();
    if (n < 2 || n > 100000) throw new IOException("経路が大きすぎるか不正です");
    double[] lat = new double[n], lng = new double[n];
    for (int i = 0; i < n; i++) {
      JSONObject p = points.getJSONObject(i); lat[i] = p.getDouble("lat"); lng[i] = p.getDouble("lng");
      if (!Double.isFinite(lat[i]) || !Double.isFinite(lng[i]) || Math.abs(lat[i]) > 85 || Math.abs(lng[i]) > 180) throw new IOException("座標が不正です");
    }
    List<RouteData.Cue> cues = new ArrayList<>();
    for (int i = 0; i < steps.length(); i++) {
      JSONObject s = steps.getJSONObject(i);
      // Depart steps are dropped, so the first cue is the first real maneuver.
      if ("depart".equals(s.optString("type"))) continue;
      String road = s.optString("road");
      // The cue is tied to a point index, and the road name is appended. For example, text "右折します"
      // with road "A" gives "右折します · A".
      cues.add(new RouteData.Cue(s.getInt("index"), s.optString("text", "経路に沿って進みます") + (road.isEmpty() ? "" : " · " + road)));
    }
    String mode = r.getString("mode");
    // Only car, foot and bike are accepted, which are the modes reroute maps to routing profiles.
    if (!Arrays.asList("car", "foot", "bike").contains(mode)) throw new IOException("未対応の移動方法です");
    // optInt truncates a fractional duration, so 754.3 becomes 754, and a missing duration becomes
    // 0.
    return new RouteData(lat, lng, cues, r.optInt("duration", 0), mode, false, false);
  }

  static JSONObject reroute(JSONObject old, Location p) throws Exception {
    // Bike maps to cycling, car maps to driving, and any other mode maps to foot. Both the mode
    // and the profile go into the URL path.
    String mode = old.getString("mode"), profile = mode.equals("car") ? "driving" : mode.equals("bike") ? "cycling" : "foot";
    JSONObject to = old.getJSONObject("to");
    // Locale.US keeps the decimal separator a dot. Coordinates go longitude first, e.g.
    // 139.700000,35.600000. The system property lanvara.routing.url points at another service.
    String url = String.format(Locale.US, "%s/routed-%s/route/v1/%s/%.6f,%.6f;%.6f,%.6f?overview=full&geometries=geojson&steps=true&alternatives=false", System.getProperty("lanvara.routing.url", "https://routing.openstreetmap.de"), mode, profile, p.getLongitude(), p.getLatitude(), to.getDouble("lng"), to.getDouble("lat"));
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(25000); c.setRequestProperty("User-Agent", "LanvaraNavigator/0.3 Android personal-use navigation");
    try {
      if (c.getResponseCode() != 200) throw new IOException("経路サービス HTTP " + c.getResponseCode());
      // Reading stops with an error once the body would pass 8,000,000 bytes. The check runs
      // before each write.
      ByteArrayOutputStream out = new ByteArrayOutputStream(); try (InputStream in = c.getInputStream()) { byte[] b = new byte[8192]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 8_000_000) throw new IOException("応答が大きすぎます"); out.write(b, 0, n); } }
      JSONObject b = new JSONObject(out.toString("UTF-8")); if (!"Ok".equals(b.optString("code"))) throw new IOException("経路が見つかりません");
      // Only the first route is used. GeoJSON pairs are [lng, lat], which is why index 1 is read
      // as latitude.
      JSONObject route = b.getJSONArray("routes").getJSONObject(0); JSONArray coords = route.getJSONObject("geometry").getJSONArray("coordinates");
      JSONArray points = new JSONArray(), steps = new JSONArray(), cumulative = new JSONArray(); double acc = 0;
      for (int i = 0; i < coords.length(); i++) {
        // cumulative[i] is the running polyline length up to point i. For example, gaps of 100 and
        // 50 give 0, 100, 150.
        JSONArray x = coords.getJSONArray(i); points.put(new JSONObject().put("lat", x.getDouble(1)).put("lng", x.getDouble(0))); if (i > 0) { JSONArray prev = coords.getJSONArray(i - 1); acc += Geo.distance(prev.getDouble(1), prev.getDouble(0), x.getDouble(1), x.getDouble(0)); } cumulative.put(acc);
      }
      // cursor only moves forward, so steps map to nondecreasing point indices even where the
      // route passes the same spot twice.
      int cursor = 0; JSONArray legs = route.getJSONArray("legs");
      for (int leg = 0; leg < legs.length(); leg++) {
        JSONArray ss = legs.getJSONObject(leg).getJSONArray("steps");
        for (int si = 0; si < ss.length(); si++) {
          JSONObject s = ss.getJSONObject(si), m = s.getJSONObject("maneuver"); JSONArray loc = m.getJSONArray("location"); double best = Double.MAX_VALUE; int pos = cursor;
          // The nearest point is searched from cursor onward. The search stops early at the first
          // point closer than 1.
          for (int j = cursor; j < coords.length(); j++) { JSONArray q = coords.getJSONArray(j); double d = Geo.distance(loc.getDouble(1), loc.getDouble(0), q.getDouble(1), q.getDouble(0)); if (d < best) { best = d; pos = j; } if (d < 1) break; }
          cursor = pos; String mod = m.optString("modifier"), type = m.optString("type"), arrow = mod.contains("left") ? "↰" : mod.contains("right") ? "↱" : "↑"; String text = "道なりに進みます";
          // Order matters here: arrive and depart are checked before modifiers, and uturn is
          // checked before roundabout. A missing exit number defaults to 1.
          if (type.equals("arrive")) { text = "案内終点付近です"; arrow = "⚑"; }
          else if (type.equals("depart")) text = "経路に沿って出発します";
          else if (mod.equals("uturn")) { text = "規制を確認して転回します"; arrow = "↶"; }
          else if (type.equals("roundabout") || type.equals("rotary")) { text = "環状交差点の" + m.optInt("exit", 1) + "番目の出口へ進みます"; arrow = "↻"; }
          else if (type.equals("merge")) text = "周囲を確認して合流します";
          else if (type.equals("off ramp")) text = "出口へ進みます";
          else if (type.equals("on ramp")) text = "入口へ進みます";
          else if (type.equals("fork")) text = (mod.contains("left") ? "左" : mod.contains("right") ? "右" : "直進") + "方向へ進みます";
          else if (mod.contains("left")) text = mod.contains("slight") ? "斜め左へ進みます" : "左折します";
          else if (mod.contains("right")) text = mod.contains("slight") ? "斜め右へ進みます" : "右折します";
          // Ferry steps replace the text but keep the arrow chosen above.
          if ("ferry".equals(s.optString("mode"))) text = "フェリー区間です。運航状況を確認してください";
          // "at" is the cumulative distance at the matched point.
          steps.put(new JSONObject().put("text", text).put("arrow", arrow).put("road", s.optString("name")).put("type", type).put("index", pos).put("at", cumulative.getDouble(pos)));
        }
      }
      // "length" is the summed polyline distance, while "distance" is the service's own figure.
      // "to" is carried over unchanged so the next reroute can reuse it.
      return new JSONObject().put("points", points).put("steps", steps).put("cumulative", cumulative).put("length", acc).put("distance", route.getDouble("distance")).put("duration", route.getDouble("duration")).put("mode", mode).put("from", new JSONObject().put("lat", p.getLatitude()).put("lng", p.getLongitude()).put("name", "現在地")).put("to", to);
    } finally { c.disconnect(); }
  }
}
