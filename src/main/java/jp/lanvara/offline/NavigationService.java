/*
 * Runs offline turn-by-turn navigation as a foreground service: it takes the route from AppState,
 * feeds GPS fixes into a Navigator and publishes guidance, detail and voice status back into
 * AppState's shared fields. Each onStartCommand starts a new session with a fresh Navigator,
 * foreground notification, wake lock, health check and location updates. Every fix updates the
 * text, speaks the Navigator's phrase and throttles notification refreshes. Arrival stops location
 * updates and schedules a session-checked stop. An off-route result triggers a throttled reroute
 * computed off the main thread and applied on it. onDestroy clears the navigating flag and
 * releases the router, callbacks, GPS, speech and lock.
 */
package jp.lanvara.offline;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

import jp.lanvara.core.Geo;
import jp.lanvara.core.Navigator;
import jp.lanvara.core.RouteData;

public final class NavigationService extends Service implements LocationListener {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager lm;
    private TextToSpeech tts;
    private Navigator navigator;
    private PowerManager.WakeLock lock;
    private boolean alive, voiceReady;
    private long lastReroute, lastNotification, lastFixAt;
    /**
     * Incremented on each start so a delayed stop queued on arrival ignores later restarts.
     */
    private int session;

    /**
     * Repeats every 10 s while alive: it marks guidance as paused when no fix has arrived for 20
     * s, and re-acquires the wake lock if its 20-minute timeout has lapsed.
     */
    private final Runnable health = new Runnable() {
        @Override public void run() {
            if (!alive) return;
            if (SystemClock.elapsedRealtime() - lastFixAt > 20_000) {
                AppState.guidance = "GPS更新を待っています。案内は一時停止中";
                notifyStatus(AppState.guidance);
            }
            if (lock != null && !lock.isHeld()) lock.acquire(20 * 60 * 1000L);
            handler.postDelayed(this, 10_000);
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        alive = true;
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("navigation", "オフラインナビ",
                NotificationManager.IMPORTANCE_LOW));
        lm = getSystemService(LocationManager.class);
        lock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanvara:navigation");
        // Without reference counting, the repeated acquire calls from starts and the health check
        // do not stack, and one release in onDestroy frees the lock.
        lock.setReferenceCounted(false);
        tts = new TextToSpeech(this, status -> {
            if (!alive) return;
            if (status == TextToSpeech.SUCCESS) {
                // The first Japanese voice that needs no network, is installed and is accepted by
                // setVoice becomes active; if none qualifies, voiceReady stays false and speak
                // produces no sound.
                tts.setLanguage(Locale.JAPANESE);
                voiceReady = false;
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice v : voices) {
                        if (v.getLocale().getLanguage().equals("ja")
                                && !v.isNetworkConnectionRequired()
                                && (v.getFeatures() == null || !v.getFeatures().contains(
                                        TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED))
                                && tts.setVoice(v) == TextToSpeech.SUCCESS) {
                            voiceReady = true;
                            break;
                        }
                    }
                }
                AppState.voiceStatus = voiceReady
                        ? "オフライン日本語音声"
                        : "日本語オフライン音声が未導入です（文字案内は利用可能）";
            } else AppState.voiceStatus = "音声エンジンを利用できません（文字案内は利用可能）";
        });
    }

    private Notification notification(String text) {
        Intent stop = new Intent(this, NavigationService.class).setAction("STOP");
        // Request codes 2 and 1 keep the stop and open PendingIntents distinct.
        PendingIntent stopPi = PendingIntent.getService(this, 2, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "navigation")
                .setSmallIcon(R.drawable.ic_app)
                .setContentTitle("よりみち · オフライン案内")
                .setContentText(text)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "案内を終了", stopPi).build())
                .build();
    }

    private void notifyStatus(String text) {
        // Uses the same id 7 as startForeground, so each status replaces the foreground
        // notification instead of adding one.
        getSystemService(NotificationManager.class).notify(7, notification(text));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A route and fine location permission are both required; without either the service stops
        // at once.
        if (AppState.route == null || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            session++;
            startForeground(7, notification("GPSを確認しています"));
            navigator = new Navigator(AppState.route);
            AppState.navigating = true;
            AppState.guidance = "GPSを確認しています";
            lock.acquire(20 * 60 * 1000L);
            lastFixAt = SystemClock.elapsedRealtime();
            handler.removeCallbacks(health);
            handler.postDelayed(health, 10_000);
            // Requests GPS fixes at most every 1000 ms or every 1 m of movement.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000, 1, this);
            AppState.detail = "オフライン案内中 · 道路標識を優先してください";
        } catch (Exception e) {
            AppState.guidance = "GPSまたは通知権限を確認してください";
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void speak(String text) {
        if (voiceReady && !AppState.muted && text != null) {
            // QUEUE_FLUSH drops any phrase still being spoken, so the latest instruction always
            // wins.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "navigation");
        }
    }

    @Override public void onLocationChanged(Location location) {
        if (!alive || !AppState.navigating || navigator == null) return;
        // Fixes more than 15 s old by the elapsed-realtime clock are ignored, and they do not
        // reset the health timer.
        if (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                > 15_000_000_000L) return;
        lastFixAt = SystemClock.elapsedRealtime();
        AppState.location = location;
        Navigator.Update update = navigator.update(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : 999f,
                System.currentTimeMillis());
        AppState.guidance = update.text;
        AppState.detail = "残り " + Geo.distanceText(update.remaining)
                + " · GPS ±" + Math.round(location.getAccuracy()) + "m";
        if (!AppState.busy) speak(update.speech);
        // The notification is refreshed at most once per 5 s, while the AppState text changes on
        // every fix.
        if (System.currentTimeMillis() - lastNotification > 5_000) {
            notifyStatus(update.text);
            lastNotification = System.currentTimeMillis();
        }
        if (update.arrived) {
            speak("目的地付近に到着しました。周囲を確認してください。");
            AppState.navigating = false;
            lm.removeUpdates(this);
            int arrivedSession = session;
            // Stops 5 s later, after the arrival phrase, but only if no new start has bumped
            // session in the meantime.
            handler.postDelayed(() -> {
                if (session == arrivedSession) stopSelf();
            }, 5_000);
        } else if (update.reroute && !AppState.busy
                && System.currentTimeMillis() - lastReroute > 30_000) {
            lastReroute = System.currentTimeMillis();
            reroute(location);
        }
    }

    private void reroute(Location location) {
        RouteData old = AppState.route;
        if (old == null) return;
        AppState.busy = true;
        AppState.guidance = "端末内で経路を再探索しています";
        speak("経路を再探索しています");
        AppState.routes.submit(() -> {
            try {
                // The destination is the last point of the old route; mode and avoidance flags are
                // kept.
                RouteData r = AppState.router.calculate(FilesStore.segments(this),
                        FilesStore.profiles(this),
                        location.getLatitude(), location.getLongitude(),
                        old.lat[old.lat.length - 1], old.lon[old.lon.length - 1],
                        old.mode, old.avoidToll, old.avoidMotorway);
                // The new route is applied on the main thread and dropped if the service has
                // stopped or navigation has ended.
                handler.post(() -> {
                    if (!alive || !AppState.navigating) return;
                    AppState.setRoute(r);
                    navigator = new Navigator(r);
                    AppState.guidance = "経路を更新しました";
                    speak(AppState.guidance);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (alive) AppState.guidance = "再探索できません。安全に停車して確認してください";
                });
            } finally {
                // busy is cleared on both success and failure, so the next off-route fix can try
                // again.
                AppState.busy = false;
            }
        });
    }

    @Override public void onProviderDisabled(String provider) {
        AppState.guidance = "GPSが無効です。案内を停止して確認してください";
    }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        alive = false;
        AppState.navigating = false;
        // Cancels any reroute still being computed; removing every handler callback also discards
        // the health check and a pending delayed stop.
        AppState.router.cancel();
        handler.removeCallbacksAndMessages(null);
        if (lm != null) lm.removeUpdates(this);
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        if (lock != null && lock.isHeld()) lock.release();
        stopForeground(true);
        super.onDestroy();
    }
}
