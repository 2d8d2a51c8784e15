/*
 * Shows online guidance in a dark screen built in code. Opened with coordinates, route turns the
 * intent extras and the current fix into a request for OnlineRoutes.reroute on a worker thread,
 * stores the result with OnlineNavService.save and then starts the service with START. From
 * onStart to onStop a listener takes JSON state from OnlineNavService, and update renders it on
 * the UI thread. The buttons and the lock-screen switch send REPEAT, MUTE, STOP and REFRESH
 * through OnlineNavService.action.
 */
package jp.lanvara.offline;

import static jp.lanvara.offline.LockGuidanceActivity.button;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import jp.lanvara.core.Geo;

import org.json.JSONObject;

/**
 * Online guidance screen. Opened with a destination, it builds the route through the routing
 * service, saves it and starts OnlineNavService; opened without one, it only shows the state.
 */
public final class OnlineActivity extends Activity {
    private TextView status;
    private TextView title;
    private TextView detail;
    private TextView note;

    /**
     * The service may call this from any thread, so rendering is always posted to the UI thread.
     */
    private final OnlineNavService.Listener listener =
            json -> runOnUiThread(() -> update(json));

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 28, 24, 24);
        box.setBackgroundColor(Color.rgb(17, 48, 41));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(box);
        setContentView(scroll);

        status = text(box, "よりみち · オンライン案内", 14);
        title = text(box, "案内中ではありません", 28);
        detail = text(box, "", 16);
        note = text(box, "", 15);
        button(box, "もう一度読み上げ", () -> OnlineNavService.action(this, "REPEAT"));
        button(box, "音声 ON / OFF", () -> OnlineNavService.action(this, "MUTE"));
        button(box, "案内を終了", () -> OnlineNavService.action(this, "STOP"));
        Switch lock = new Switch(this);
        lock.setText("ロック画面に案内を表示");
        lock.setTextColor(Color.WHITE);
        // The switch starts from the stored setting; changing it writes the "lock" key in the
        // "online-native" preferences.
        lock.setChecked(OnlineNavService.lockAllowed(this));
        // REFRESH has a running service publish again, so its notification opens the right screen.
        lock.setOnCheckedChangeListener((v, on) -> {
            getSharedPreferences("online-native", MODE_PRIVATE).edit().putBoolean("lock", on).apply();
            OnlineNavService.action(this, "REFRESH");
        });
        box.addView(lock);
        // A recreated screen (after rotation) does not build the route again.
        if (saved == null && getIntent().hasExtra("lat")) route(getIntent());
    }

    private TextView text(LinearLayout box, String value, int size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(Color.WHITE);
        view.setPadding(0, 8, 0, 8);
        box.addView(view);
        return view;
    }

    /** The old route handed to OnlineRoutes.reroute is just the mode and the destination. */
    private void route(Intent intent) {
        // The fix at the moment the screen opens is the start of the route; without one nothing is
        // requested.
        Location from = AppState.location;
        if (from == null) { note.setText("現在地を取得できていません"); return; }
        note.setText("経路を検索しています");
        new Thread(() -> {
            try {
                // Missing coordinate extras become 0, and the intent's "lon" is sent as "lng".
                JSONObject old = new JSONObject().put("mode", intent.getStringExtra("mode"))
                        .put("to", new JSONObject().put("lat", intent.getDoubleExtra("lat", 0))
                                .put("lng", intent.getDoubleExtra("lon", 0))
                                .put("name", intent.getStringExtra("name")));
                OnlineNavService.save(this, OnlineRoutes.reroute(old, from).toString());
                runOnUiThread(() -> {
                    note.setText("");
                    // The service is started only after save has returned, and it is started from
                    // the UI thread.
                    startForegroundService(new Intent(this, OnlineNavService.class).setAction("START"));
                });
            } catch (Exception e) {
                runOnUiThread(() -> note.setText("経路を作成できません: " + e.getMessage()));
            }
        }, "online-route").start();
    }

    private void update(String json) {
        try {
            JSONObject j = new JSONObject(json);
            // An inactive state shows only its error text, which is empty when there is no error.
            if (!j.optBoolean("active")) {
                title.setText("案内中ではありません");
                detail.setText(j.optString("error"));
                return;
            }
            // An "ahead" value below 0 or missing leaves out the distance line; for example, 999.6
            // gives "1000 m先" above the text, and a missing arrow shows ◎.
            title.setText(j.optString("arrow", "◎") + " "
                    + (j.optDouble("ahead", -1) >= 0 ? Geo.distanceText(j.optDouble("ahead")) + "先\n" : "")
                    + j.optString("text"));
            detail.setText(j.optString("detail") + "\n" + j.optString("error"));
            // Voice counts as on unless the JSON says otherwise.
            status.setText("よりみち · " + (j.optBoolean("voice", true) ? "音声ON" : "消音中"));
        } catch (Exception ignored) {}
    }

    /**
     * The listener is registered only while the screen is visible and is removed again in onStop.
     */
    @Override protected void onStart() {
        super.onStart();
        OnlineNavService.addListener(listener);
    }

    @Override protected void onStop() {
        OnlineNavService.removeListener(listener);
        super.onStop();
    }
}
