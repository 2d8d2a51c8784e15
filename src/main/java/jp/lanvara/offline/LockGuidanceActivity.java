/*
 * Shows turn guidance over the lock screen without unlocking: an in-code layout of status, title
 * and detail text, a map-less route sketch and buttons that send REPEAT, MUTE, NEXT or STOP
 * actions to OnlineNavService. While started, the activity registers a listener with
 * OnlineNavService. Each JSON payload it delivers is parsed on the UI thread by update, which
 * fills the text views and hands the route and position objects to RouteView before redrawing it.
 * The last route version seen is kept in revision, so a version change pulls a fresh snapshot from
 * the service.
 */
package jp.lanvara.offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.lanvara.core.Geo;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LockGuidanceActivity extends Activity {
    /**
     * Starts at -1, the same default update uses for a missing routeVersion, so only a payload
     * that carries a version triggers a snapshot reload.
     */
    private long revision = -1;
    private TextView status;
    private TextView title;
    private TextView detail;
    private RouteView routeView;
    /**
     * Records whether onStart registered the listener, so onStop removes it only when it was
     * added.
     */
    private boolean subscribed;

    private final OnlineNavService.Listener listener =
            json -> runOnUiThread(() -> update(json));

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When lock-screen guidance is not allowed, the activity closes before any view exists,
        // which leaves routeView null for onStart to detect.
        if (!OnlineNavService.lockAllowed(this)) {
            finish();
            return;
        }
        // API 27 and later use the activity method, while older versions use the window flag; the
        // return-to-map button undoes whichever one applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().setStatusBarColor(Color.rgb(17, 48, 41));
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 28, 24, 24);
        box.setBackgroundColor(Color.rgb(17, 48, 41));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(box);
        setContentView(scroll);

        status = text("よりみち · ロック中の案内", 14);
        box.addView(status);
        title = text("GPSを確認中", 30);
        box.addView(title);
        detail = text("", 17);
        box.addView(detail);
        routeView = new RouteView();
        // The sketch is 220 dp tall, converted to pixels by density; at density 3 it is 660 px.
        int h = (int) (220 * getResources().getDisplayMetrics().density);
        box.addView(routeView,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        box.addView(text("案内用の経路線（背景地図なし）\n端末のロックは維持されています",
                12));

        button(box, "もう一度読み上げ", () -> OnlineNavService.action(this, "REPEAT"));
        button(box, "音声 ON / OFF", () -> OnlineNavService.action(this, "MUTE"));
        button(box, "乗降案内：次の区間へ", () -> OnlineNavService.action(this, "NEXT"));
        button(box, "案内を終了", () -> {
            OnlineNavService.action(this, "STOP");
            finish();
        });
        // Showing over the lock screen is switched off first, so the keyguard asks the user to
        // unlock before the map activity appears.
        button(box, "地図へ戻る（ロック解除が必要）", () -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(false);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            startActivity(new Intent(this, OnlineActivity.class));
            finish();
        });
    }

    /**
     * Static and shared; the button takes its context from the container it is added to.
     */
    static void button(LinearLayout box, String text, Runnable action) {
        Button b = new Button(box.getContext());
        b.setText(text);
        b.setAllCaps(false);
        b.setOnClickListener(v -> action.run());
        box.addView(b);
    }

    private TextView text(String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 8, 0, 8);
        return view;
    }

    private void update(String json) {
        try {
            JSONObject j = new JSONObject(json);
            // A new route version replaces the pushed payload with a full snapshot, so the route
            // line is refreshed along with the text.
            if (j.optLong("routeVersion", -1) != revision) {
                revision = j.optLong("routeVersion", -1);
                j = new JSONObject(OnlineNavService.snapshot());
            }
            if (!j.optBoolean("active")) {
                title.setText("案内は終了しています");
                detail.setText("戻って再度ナビを開始してください");
                return;
            }
            // The distance line appears only when ahead is zero or more; a missing value defaults
            // to -1 and hides it, leaving the arrow and text.
            title.setText(j.optString("arrow", "◎") + " "
                    + (j.optDouble("ahead", -1) >= 0 ? Geo.distanceText(j.optDouble("ahead")) + "先\n" : "")
                    + j.optString("text"));
            detail.setText(j.optString("detail") + "\n" + j.optString("error"));
            status.setText("よりみち · " + (j.optBoolean("voice", true) ? "音声ON" : "消音中"));
            routeView.position = j.optJSONObject("position");
            // The route is replaced only when the payload contains one, so payloads without it
            // keep the previously drawn line.
            if (j.has("route")) routeView.route = j.optJSONObject("route");
            routeView.invalidate();
        } catch (Exception ignored) {}
    }

    @Override protected void onStart() {
        super.onStart();
        // routeView is null only when onCreate finished early, so nothing is subscribed then.
        if (routeView == null) return;
        subscribed = true;
        // Draws the current state immediately instead of waiting for the next push.
        update(OnlineNavService.snapshot());
        OnlineNavService.addListener(listener);
    }

    @Override protected void onStop() {
        if (subscribed) OnlineNavService.removeListener(listener);
        subscribed = false;
        super.onStop();
    }

    /**
     * Draws the route north-up, centred on the current position, or on the first route point when
     * no position is known, with a heading triangle at the centre.
     */
    private final class RouteView extends View {
        JSONObject route;
        JSONObject position;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RouteView() { super(LockGuidanceActivity.this); }
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            c.drawColor(Color.rgb(24, 65, 53));
            if (route == null || h < 10) return;
            try {
                JSONArray a = route.optJSONArray("points");
                if (a == null) return;
                double olat = position != null ? position.optDouble("lat") : a.getJSONObject(0).getDouble("lat");
                double olon = position != null ? position.optDouble("lng") : a.getJSONObject(0).getDouble("lng");
                // Pixels per metre chosen so the shorter side spans 1600 m; for an 800 px shorter
                // side the scale is 0.5 px/m, and a point 400 m east of centre lands 200 px right
                // of it.
                double scale = Math.min(w, h) / 1600.0;
                // metres per degree of longitude at this latitude
                double kx = Math.cos(Math.toRadians(olat)) * 111320.0;
                Path p = new Path();
                for (int i = 0; i < a.length(); i++) {
                    JSONObject pt = a.getJSONObject(i);
                    float x = (float) (w / 2 + (pt.getDouble("lng") - olon) * kx * scale);
                    // Latitude uses a fixed metres-per-degree value, and y is subtracted because
                    // screen y grows downward while north is up.
                    float y = (float) (h / 2 - (pt.getDouble("lat") - olat) * 111195.0 * scale);
                    if (i == 0) p.moveTo(x, y); else p.lineTo(x, y);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(7f);
                paint.setColor(Color.rgb(143, 225, 178));
                c.drawPath(p, paint);
                if (position != null) {
                    float angle = 0;
                    try {
                        if (a.length() > 1) {
                            // Heading is taken toward the fifth route point, or the last one on
                            // shorter routes, as seen from the centre.
                            JSONObject q = a.getJSONObject(Math.min(4, a.length() - 1));
                            float qx = (float) (w / 2 + (q.getDouble("lng") - olon) * kx * scale);
                            float qy = (float) (h / 2 - (q.getDouble("lat") - olat) * 111195.0 * scale);
                            // atan2(dx, -dy) yields 0° for a point straight above the centre and
                            // 90° for one directly to the right, matching Canvas.rotate's
                            // clockwise degrees.
                            angle = (float) Math.toDegrees(Math.atan2(qx - w / 2, -(qy - h / 2)));
                        }
                    } catch (Exception ignored) {}
                    c.save();
                    c.rotate(angle, w / 2, h / 2);
                    Path tri = new Path();
                    tri.moveTo(w / 2, h / 2 - 15);
                    tri.lineTo(w / 2 - 10, h / 2 + 11);
                    tri.lineTo(w / 2 + 10, h / 2 + 11);
                    tri.close();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.rgb(70, 130, 246));
                    c.drawPath(tri, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3f);
                    paint.setColor(Color.WHITE);
                    c.drawPath(tri, paint);
                    // Stroke settings are restored so the next frame's route line starts with the
                    // same paint state.
                    paint.setStrokeWidth(7f);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(Color.rgb(143, 225, 178));
                    c.restore();
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setTextSize(22);
                paint.setColor(Color.WHITE);
                c.drawText("N ↑", 12, 27, paint);
            } catch (Exception ignored) {}
        }
    }
}
