/*
 * Builds the launcher screen entirely in code inside a ScrollView and keeps it in step with
 * AppState, which guidance services also use. Location updates write AppState.location, and a
 * one-second refresh loop reads guidance text, voice state, the route and data-pack status back
 * into the views. Place search and pack queueing run on threads of their own. File preparation and
 * route calculation are queued on AppState.routes, and a route reaches computeRoute through
 * CalculateRouteRunnable. Location listening and the refresh loop run only between onStart and
 * onStop.
 */
package jp.lanvara.offline;

import static jp.lanvara.offline.LockGuidanceActivity.button;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import jp.lanvara.core.Geo;
import jp.lanvara.core.RouteData;

/**
 * Launcher screen: place search, offline route, offline guidance and offline data packs. Work off
 * the UI thread runs on AppState.routes or a thread of its own and posts its result back.
 */
public final class MainActivity extends Activity implements LocationListener {
    /**
     * Main-looper handler that carries the refresh loop; its callbacks are removed in onStop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    private TextView guidance;
    private TextView detail;
    private TextView voice;
    private TextView routeInfo;
    private TextView message;
    private TextView destinationView;
    private TextView packsView;
    private EditText query;
    private LinearLayout results;
    private RadioGroup modes;
    private CheckBox avoidToll;
    private CheckBox avoidMotorway;
    private Switch wifi;
    /**
     * Null until a search result is picked; both route calculation and online guidance refuse to
     * start without it.
     */
    private PlaceSearch.Place destination;
    /**
     * Read once in onCreate, before onStart first posts the refresh that walks it.
     */
    private List<DataPacks.Pack> packs;
    /**
     * Starts at -1 so that the first route the refresh sees is shown, provided routeVersion never
     * equals -1.
     */
    private long shownVersion = -1;

    /**
     * Runs every second while the screen is visible. The route line is renewed only when
     * AppState.routeVersion has changed, as it does on a reroute.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            guidance.setText(AppState.guidance);
            detail.setText(AppState.detail);
            voice.setText(AppState.voiceStatus + (AppState.muted ? " · 消音中" : ""));
            RouteData route = AppState.route;
            if (route != null && AppState.routeVersion != shownVersion) {
                shownVersion = AppState.routeVersion;
                // For example, a route with seconds = 600 shows "約 10 分"; the length is formatted
                // by Geo.distanceText.
                routeInfo.setText("経路 " + Geo.distanceText(route.length()) + " · 約 "
                        + Math.round(route.seconds / 60.0) + " 分");
            }
            StringBuilder s = new StringBuilder();
            for (DataPacks.Pack p : packs) {
                s.append(p.name).append(": ").append(DataPacks.status(MainActivity.this, p)).append('\n');
            }
            // The last line is the formatted total size of the packs that DataPacks.remaining
            // still reports for this catalog.
            packsView.setText(s.append("未取得の合計 ")
                    .append(DataPacks.size(DataPacks.remaining(MainActivity.this, packs))));
            // Reposts itself, so the loop keeps going until onStop removes it.
            handler.postDelayed(this, 1_000);
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The reply arrives in onRequestPermissionsResult, which calls listen whatever was
        // granted; the request code 1 is not checked.
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);
        lm = getSystemService(LocationManager.class);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 16, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(box);
        setContentView(scroll);

        // Views are added in screen order, so guidance stays at the top, above the search field.
        guidance = text(box, 22);
        detail = text(box, 15);
        voice = text(box, 13);
        routeInfo = text(box, 15);
        routeInfo.setText("経路はまだありません");
        message = text(box, 15);

        query = new EditText(this);
        query.setSingleLine();
        query.setHint("場所の名前、または 35.68, 139.76");
        box.addView(query);
        button(box, "検索", this::search);
        results = new LinearLayout(this);
        results.setOrientation(LinearLayout.VERTICAL);
        box.addView(results);
        destinationView = text(box, 16);
        destinationView.setText("目的地: 未選択");

        modes = new RadioGroup(this);
        modes.setOrientation(LinearLayout.HORIZONTAL);
        for (String[] m : new String[][] {{"car", "車"}, {"foot", "徒歩"}, {"bike", "自転車"}}) {
            RadioButton b = new RadioButton(this);
            b.setText(m[1]);
            b.setTag(m[0]);
            modes.addView(b);
        }
        ((RadioButton) modes.getChildAt(0)).setChecked(true);
        box.addView(modes);
        avoidToll = check(box, "有料道路を避ける");
        avoidMotorway = check(box, "高速道路を避ける");
        button(box, "経路を計算（端末内）", this::calculateRoute);
        button(box, "案内を開始", () -> {
            // Guidance needs a computed route; otherwise only a message is shown.
            if (AppState.route == null) message.setText("先に経路を計算してください");
            else startForegroundService(new Intent(this, NavigationService.class));
        });
        // STOP is sent with a plain startService, as it only stops guidance that is already
        // running.
        button(box, "案内を終了", () ->
                startService(new Intent(this, NavigationService.class).setAction("STOP")));
        // Only flips the shared flag; the refresh loop shows the new state within a second.
        button(box, "音声 ON / OFF", () -> AppState.muted = !AppState.muted);
        button(box, "オンラインで案内", this::openOnline);

        text(box, 18).setText("オフラインデータ");
        // The bundled catalog is read once here, not on every refresh.
        packs = DataPacks.catalog(this);
        packsView = text(box, 14);
        wifi = new Switch(this);
        wifi.setText("Wi-Fi接続時のみダウンロード");
        wifi.setChecked(true);
        box.addView(wifi);
        button(box, "すべてダウンロード", this::download);
        button(box, "ダウンロードを中止", () -> DataPacks.cancel(this));

        // On the route thread, so a route calculation always finds the profiles in place.
        AppState.routes.submit(() -> {
            try {
                FilesStore.prepare(this);
                DataPacks.recover(this);
            } catch (Exception e) {
                // A failure is shown on the UI thread, since the message view belongs to it.
                runOnUiThread(() -> message.setText("データを準備できません: " + e.getMessage()));
            }
        });
    }

    /**
     * Adds a padded TextView of the given text size to the box and returns it so the caller can
     * fill it in later.
     */
    private TextView text(LinearLayout box, int size) {
        TextView view = new TextView(this);
        view.setTextSize(size);
        view.setPadding(0, 6, 0, 6);
        box.addView(view);
        return view;
    }

    private CheckBox check(LinearLayout box, String text) {
        CheckBox c = new CheckBox(this);
        c.setText(text);
        box.addView(c);
        return c;
    }

    private String mode() {
        // Each button's tag holds its mode key, such as "car", which is what the router and
        // OnlineActivity receive.
        return (String) modes.findViewById(modes.getCheckedRadioButtonId()).getTag();
    }

    @Override protected void onStart() {
        super.onStart();
        listen();
        handler.post(refresh);
    }

    @Override protected void onStop() {
        lm.removeUpdates(this);
        handler.removeCallbacks(refresh);
        super.onStop();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] granted) {
        listen();
    }

    /** The last known fix stands until a new one arrives. */
    private void listen() {
        // Without fine location it returns silently; it runs again when the permission reply comes
        // in.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        Location last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) AppState.location = last;
        // Updates come at most every 1000 ms and after at least 1 m of movement; registering the
        // same listener again replaces the earlier request.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000, 1, this);
    }

    @Override public void onLocationChanged(Location location) { AppState.location = location; }
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Reads the query on the UI thread, then runs PlaceSearch on a new thread and posts the
     * results back.
     */
    private void search() {
        String q = query.getText().toString();
        message.setText("検索しています");
        new Thread(() -> {
            try {
                List<PlaceSearch.Place> found = PlaceSearch.search(this, q);
                runOnUiThread(() -> showResults(found));
            } catch (Exception e) {
                runOnUiThread(() -> message.setText("検索できません: " + e.getMessage()));
            }
        }, "place-search").start();
    }

    private void showResults(List<PlaceSearch.Place> found) {
        results.removeAllViews();
        // An empty list shows a not-found message, otherwise the number of matches.
        message.setText(found.isEmpty() ? "見つかりませんでした" : found.size() + " 件見つかりました");
        for (PlaceSearch.Place p : found) {
            // Each match becomes a button; picking one sets the destination and clears the list.
            button(results, p.name + " · " + p.kind, () -> {
                destination = p;
                destinationView.setText("目的地: " + p.name);
                results.removeAllViews();
            });
        }
    }

    private void calculateRoute() {
        // The fix is copied at the time of the press, so later updates do not change this request.
        Location from = AppState.location;
        if (from == null) { message.setText("現在地を取得できていません"); return; }
        if (destination == null) { message.setText("目的地を選んでください"); return; }
        // The dialog cannot be dismissed by touch, so it closes only when the result arrives or
        // the cancel button calls router.cancel.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("端末内で経路を計算しています")
                .setNegativeButton("キャンセル", (d, which) -> AppState.router.cancel())
                .setCancelable(false)
                .show();
        // All inputs are read on the UI thread and passed as values, because the work runs off the
        // UI thread.
        AppState.routes.submit(new CalculateRouteRunnable(this, from.getLatitude(), from.getLongitude(),
                destination.lat, destination.lon, mode(), avoidToll.isChecked(),
                avoidMotorway.isChecked(), dialog));
    }

    /** The route calculation that CalculateRouteRunnable runs on AppState.routes. */
    void computeRoute(double fromLat, double fromLon,
            double toLat, double toLon, String mode, boolean avoidToll, boolean avoidMotorway,
            AlertDialog dialog) {
        // Any exception from the router, including a cancellation, takes the failure path, which
        // also dismisses the dialog.
        try {
            RouteData r = AppState.router.calculate(FilesStore.segments(this), FilesStore.profiles(this),
                    fromLat, fromLon, toLat, toLon, mode, avoidToll, avoidMotorway);
            runOnUiThread(() -> {
                dialog.dismiss();
                // The route is published on the UI thread, where the refresh loop also reads it.
                AppState.setRoute(r);
                message.setText("経路を計算しました");
            });
        } catch (Exception e) {
            runOnUiThread(() -> {
                dialog.dismiss();
                message.setText("経路を計算できません: " + e.getMessage());
            });
        }
    }

    private void openOnline() {
        if (destination == null) { message.setText("目的地を選んでください"); return; }
        // These extra keys, name, lat, lon and mode, are the ones OnlineActivity.route reads.
        startActivity(new Intent(this, OnlineActivity.class).putExtra("name", destination.name)
                .putExtra("lat", destination.lat).putExtra("lon", destination.lon)
                .putExtra("mode", mode()));
    }

    private void download() {
        // The switch is read on the UI thread before the worker thread starts.
        boolean wifiOnly = wifi.isChecked();
        new Thread(() -> {
            try {
                DataPacks.queue(this, packs, wifiOnly);
            } catch (Exception e) {
                // Only the exception message is shown, so an exception without a message shows
                // "null".
                runOnUiThread(() -> message.setText(e.getMessage()));
            }
        }, "pack-queue").start();
    }
}
