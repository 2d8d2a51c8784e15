/*
 * Runs a foreground service that loads a saved route file, follows location fixes and drives
 * spoken and notification guidance for either a turn-by-turn route or a multi-leg transit
 * itinerary. The service's state lives in one JSON object that publish serializes into static
 * snapshots, so activities read it through Listener callbacks instead of binding. A START intent
 * loads the route written by save and resets per-trip state, while notification buttons and
 * action() feed other commands into handleAction. Turn-by-turn fixes go through OnlineGuide and
 * may start a reroute on the single worker thread, whose result is applied on the main looper only
 * if the trip generation is unchanged.
 */
package jp.lanvara.offline;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanvara.core.Geo;
import jp.lanvara.core.OnlineGuide;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself with LocationManager for both GPS and network updates, so fixes from either
 * provider arrive in onLocationChanged on the main looper.
 */
public final class OnlineNavService extends Service implements LocationListener {
    /**
     * Receives the serialized state string each time publish runs, plus a final inactive state
     * from onDestroy.
     */
    public interface Listener { void changed(String json); }

    /**
     * Copy-on-write, so a listener may add or remove itself while publish is iterating; adding the
     * same listener twice has no effect.
     */
    private static final Set<Listener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Set in onCreate and cleared in onDestroy; action() forwards commands only while it is
     * non-null.
     */
    private static OnlineNavService instance;
    public static volatile boolean active = false;
    private static volatile String snapshot = "{\"active\":false}";
    /**
     * Holds the full route JSON separately, so the per-fix state snapshot stays small; revision
     * goes out as routeVersion and is bumped on each load or accepted reroute, telling listeners
     * when to re-read the route.
     */
    private static volatile String routeSnapshot = "{}";
    private static long revision = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so reroute requests run one at a time and off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LocationManager locations;
    private AudioManager audio;
    private AudioFocusRequest focus;
    private TextToSpeech tts;
    private PowerManager.WakeLock wake;
    private OnlineGuide guide;
    private JSONObject route;
    private JSONObject state = new JSONObject();
    /**
     * arriving blocks further fix handling once finishJourney runs, stale is set by the health
     * check and cleared by the next accepted fix, and rerouting suppresses speech and further
     * reroutes until the worker reports back.
     */
    private boolean alive, ready, alarmed, rerouting, stale, transit, arriving;
    /**
     * generation is bumped on every start and on destroy; delayed and asynchronous callbacks
     * capture it and drop their work when it has moved on.
     */
    private int legIndex, generation;
    private long lastFix, lastReroute;
    private Location last;

    /**
     * Delivers the current state immediately, without the route; callers wanting the route use
     * snapshot().
     */
    public static void addListener(Listener listener) { listeners.add(listener); listener.changed(snapshot); }
    public static void removeListener(Listener listener) { listeners.remove(listener); }
    /**
     * Nests the route under "route"; if either string fails to parse, the bare state string is
     * returned.
     */
    public static String snapshot() { try { return new JSONObject(snapshot).put("route", new JSONObject(routeSnapshot)).toString(); } catch (Exception ignored) { return snapshot; } }
    public static boolean lockAllowed(Context context) { return context.getSharedPreferences("online-native", MODE_PRIVATE).getBoolean("lock", false); }
    public static boolean voiceEnabled(Context context) { return context.getSharedPreferences("online-native", MODE_PRIVATE).getBoolean("voice", true); }
    public static File file(Context context) { return new File(context.getFilesDir(), "online-route.json"); }

    /**
     * Writes a temporary file and then moves it atomically over the real one, so readers never see
     * a half-written route. The limit counts UTF-16 chars, not UTF-8 bytes.
     */
    public static void save(Context context, String route) throws IOException {
        if (route.length() > 6000000) throw new IOException("経路が大きすぎます");
        File temporary = new File(context.getFilesDir(), "online-route.tmp");
        try (FileOutputStream out = new FileOutputStream(temporary)) { out.write(route.getBytes(StandardCharsets.UTF_8)); }
        Files.move(temporary.toPath(), file(context).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @Override public void onCreate() {
        super.onCreate(); instance = this; alive = true;
        locations = getSystemService(LocationManager.class); audio = getSystemService(AudioManager.class);
        // Transient focus with ducking, so other audio is lowered rather than stopped; on a full
        // or transient loss, current speech is cut.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(changed -> { if ((changed == AudioManager.AUDIOFOCUS_LOSS || changed == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) && tts != null) tts.stop(); }).build();
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lanvara:online-navigation");
        // Not reference counted, so the health check can re-acquire repeatedly and one release
        // frees it.
        wake.setReferenceCounted(false);
        NotificationChannel channel = new NotificationChannel("online-guidance", "バックグラウンド案内", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null); getSystemService(NotificationManager.class).createNotificationChannel(channel);
        // The engine initializes asynchronously; alive guards against the service being destroyed
        // first, and ready needs both a successful init and an available Japanese voice.
        tts = new TextToSpeech(this, status -> {
            if (!alive) return;
            ready = status == TextToSpeech.SUCCESS && tts.setLanguage(Locale.JAPANESE) >= TextToSpeech.LANG_AVAILABLE;
            put("voiceStatus", ready ? "日本語音声を使用" : "日本語TTS音声を設定してください");
            if (ready) { tts.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()); if (active) speak("バックグラウンドで案内を続けます"); }
            if (active) publish();
        });
        // Focus is released after each utterance. Errors arrive off the main thread, so the status
        // update is posted to the handler before touching state.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {} @Override public void onDone(String id) { audio.abandonAudioFocusRequest(focus); }
            @Override public void onError(String id) { audio.abandonAudioFocusRequest(focus); handler.post(() -> { put("voiceStatus", "音声出力に失敗。端末のTTS設定を確認"); if (active) publish(); }); }
        });
    }
    /**
     * Swallows JSON exceptions such as non-finite doubles, so a bad value never aborts a status
     * update.
     */
    private void put(String key, Object value) { try { state.put(key, value); } catch (Exception ignored) {} }
    public static void action(Context context, String action) { if (instance != null) instance.handleAction(action); }
    /**
     * STOP deletes the saved route before stopping. NEXT advances a transit leg, finishing the
     * journey once past the last leg, and any JSON failure there stops the service. MUTE flips the
     * stored voice preference.
     */
    private void handleAction(String action) {
        if ("STOP".equals(action)) { file(this).delete(); stopSelf(); }
        else if ("REPEAT".equals(action)) speak(state.optString("text") + "。" + state.optString("detail"));
        else if ("MUTE".equals(action)) { getSharedPreferences("online-native", MODE_PRIVATE).edit().putBoolean("voice", !voiceEnabled(this)).apply(); if (tts != null) tts.stop(); publish(); }
        else if ("NEXT".equals(action) && transit) { legIndex++; alarmed = false; try { if (legIndex >= route.getJSONArray("legs").length()) finishJourney(); else updateTransit(last); } catch (Exception ignored) { stopSelf(); } }
        else if ("REFRESH".equals(action)) { if (!voiceEnabled(this) && tts != null) tts.stop(); publish(); }
    }
    /**
     * Any action other than START is handled as a command, and the service stops if no trip is
     * active; a START or action-less intent begins a trip.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? "" : intent.getAction();
        if (action != null && !"START".equals(action)) { handleAction(action); if (!active) stopSelf(); return START_NOT_STICKY; }
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        try {
            // Checked before startForeground, so a missing permission ends in the error path
            // without posting the guidance notification.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) throw new IOException("正確な位置情報を許可してください");
            startForeground(17, notification("案内を準備しています"));
            String text = new String(Files.readAllBytes(file(this).toPath()), StandardCharsets.UTF_8);
            route = new JSONObject(text); transit = "transit".equals(route.optString("mode"));
            // Transit routes need at least one leg; other modes are parsed into the guide used by
            // onLocationChanged.
            if (!transit) guide = new OnlineGuide(OnlineRoutes.parse(route)); else if (route.getJSONArray("legs").length() == 0) throw new IOException("旅程がありません");
            routeSnapshot = route.toString(); revision++;
            // lastReroute starts 55 s in the past, so with the 60 s gap the first reroute is
            // allowed about 5 s after start (60,000 − 55,000 = 5,000 ms).
            generation++; legIndex = 0; alarmed = false; arriving = false; rerouting = false; state = new JSONObject(); active = true; lastFix = SystemClock.elapsedRealtime(); lastReroute = SystemClock.elapsedRealtime() - 55_000;
            // Twenty-minute timeout; the health check re-acquires it whenever it lapses while
            // active.
            wake.acquire(20 * 60_000L); put("text", transit ? "乗車前に時刻・行先を確認してください" : "GPSを確認しています"); put("detail", "バックグラウンドでも案内を継続します");
            // Removing first keeps a repeated START from running two health loops.
            handler.removeCallbacks(health); handler.postDelayed(health, 5000);
            if (locations.getAllProviders().contains(LocationManager.GPS_PROVIDER)) locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            if (locations.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) locations.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0, this);
            publish(); speak("案内を開始します。画面を消しても案内を続けます");
        } catch (Exception e) { put("error", "案内を開始できません: " + e.getMessage()); stopSelf(); }
        return START_NOT_STICKY;
    }
    /**
     * Runs every 5 s. After more than 15 s without an accepted fix, it stops speech once on
     * entering the stale state and shows the waiting message on every tick.
     */
    private final Runnable health = new Runnable() { @Override public void run() {
        if (!alive) return;
        if (active && !arriving && SystemClock.elapsedRealtime() - lastFix > 15000) { if (!stale && tts != null) tts.stop(); stale = true; put("accurate", false); put("text", "GPS更新待ち · 音声案内を一時停止"); publish(); }
        if (wake != null && active && !wake.isHeld()) wake.acquire(20 * 60_000L); handler.postDelayed(this, 5000); }};
    /**
     * Distinct request codes keep the three action PendingIntents from replacing each other.
     */
    private PendingIntent command(String action, int code) { return PendingIntent.getService(this, code, new Intent(this, OnlineNavService.class).setAction(action), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT); }
    private Notification notification(String text) {
        // The lock preference chooses both the activity opened and whether full text appears on
        // the lock screen; otherwise a generic public version is shown.
        boolean lock = lockAllowed(this); Intent intent = new Intent(this, lock ? LockGuidanceActivity.class : OnlineActivity.class);
        PendingIntent open = PendingIntent.getActivity(this, 70, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder n = new Notification.Builder(this, "online-guidance").setSmallIcon(R.drawable.ic_app).setContentTitle("よりみち · " + (transit ? "乗降案内" : "ナビ進行中")).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text + "\n" + state.optString("detail"))).setContentIntent(open).setCategory(Notification.CATEGORY_NAVIGATION).setOnlyAlertOnce(true).setOngoing(true).setVisibility(lock ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE).setPublicVersion(new Notification.Builder(this, "online-guidance").setSmallIcon(R.drawable.ic_app).setContentTitle("よりみち · 案内中").setContentText("ロック解除して確認").build());
        // The middle button is NEXT for transit and MUTE otherwise, with its label reflecting the
        // current voice preference.
        n.addAction(new Notification.Action.Builder(null, "再読み上げ", command("REPEAT", 71)).build()); n.addAction(new Notification.Action.Builder(null, transit ? "次の区間" : voiceEnabled(this) ? "消音" : "音声ON", command(transit ? "NEXT" : "MUTE", 72)).build()); n.addAction(new Notification.Action.Builder(null, "終了", command("STOP", 73)).build()); return n.build();
    }
    private void publish() {
        // Stamps the current flags into the state before serializing, then refreshes the
        // foreground notification (same id as startForeground) only while active.
        put("active", active); put("routeVersion", revision); put("mode", transit ? "transit" : route == null ? "" : route.optString("mode")); put("voice", voiceEnabled(this)); put("lock", lockAllowed(this)); put("rerouting", rerouting); put("legIndex", legIndex); snapshot = state.toString();
        if (active) getSystemService(NotificationManager.class).notify(17, notification(state.optString("text"))); for (Listener listener : listeners) listener.changed(snapshot);
    }
    /**
     * Speaks only when the engine is ready, voice is enabled, text is non-empty and focus is
     * granted; QUEUE_FLUSH drops anything still being spoken.
     */
    private void speak(String text) { if (ready && voiceEnabled(this) && text != null && !text.isEmpty() && audio.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "online-guide"); }
    @Override public void onLocationChanged(Location position) {
        // Drops fixes older than 15 s by the elapsed-realtime clock; such a fix also leaves
        // lastFix unchanged, so the health check can still mark the trip stale.
        if (!active || arriving || SystemClock.elapsedRealtimeNanos() - position.getElapsedRealtimeNanos() > 15_000_000_000L) return; last = position; lastFix = SystemClock.elapsedRealtime(); stale = false;
        try {
            // A missing accuracy is reported as 9999.
            put("position", new JSONObject().put("lat", position.getLatitude()).put("lng", position.getLongitude()).put("accuracy", position.hasAccuracy() ? position.getAccuracy() : 9999).put("timestamp", position.getTime()));
            if (transit) { updateTransit(position); return; }
            OnlineGuide.Update update = guide.update(position.getLatitude(), position.getLongitude(), position.hasAccuracy() ? position.getAccuracy() : 9999, position.getTime(), System.currentTimeMillis());
            // duration scales the route's total seconds by the share remaining: 600 s over 3,000 m
            // with 1,500 m left gives 300 s.
            put("accurate", update.accurate); put("ahead", update.ahead); put("remaining", update.remaining); put("text", update.text); put("detail", "残り " + Geo.distanceText(update.remaining) + " · GPS ±" + Math.round(position.getAccuracy()) + "m"); put("duration", Math.max(0, guide.route.seconds * update.remaining / guide.route.length())); put("arrow", "↑");
            JSONArray steps = route.getJSONArray("steps");
            // Picks the arrow of the first non-depart step at or beyond progress minus 12 m; at
            // progress 500, a step at 495 qualifies.
            for (int i = 0; i < steps.length(); i++) { JSONObject step = steps.getJSONObject(i); if (!"depart".equals(step.optString("type")) && step.optDouble("at", 0) >= update.progress - 12) { put("arrow", step.optString("arrow", "↑")); break; } }
            // Inaccurate fixes silence speech; on arrival finishJourney publishes, so this path
            // returns early.
            if (update.accurate && !rerouting) speak(update.speech); if (!update.accurate) tts.stop(); if (update.arrived) { finishJourney(); return; }
            // Reroutes are throttled to one per 60 s and never overlap.
            if (update.reroute && !rerouting && SystemClock.elapsedRealtime() - lastReroute >= 60_000) reroute(position);
            publish();
        } catch (Exception e) { put("text", "案内データを確認できません。安全に停車してください"); publish(); }
    }
    /**
     * position may be null when NEXT arrives before any fix, which is treated as inaccurate.
     */
    private void updateTransit(Location position) throws Exception {
        JSONObject leg = route.getJSONArray("legs").getJSONObject(legIndex), to = leg.getJSONObject("to"); String text = leg.optString("line", "公共交通") + " → " + to.getString("name"); put("text", text); put("arrow", "↓");
        put("detail", "降車予定 " + leg.optString("arrivalLabel") + " · 区間 " + (legIndex + 1) + " / " + route.getJSONArray("legs").length() + " · 次の区間は手動確認"); put("ahead", -1);
        boolean accurate = position != null && position.hasAccuracy() && position.getAccuracy() <= 50F; put("accurate", accurate);
        // departure and arrival are second offsets from midnight Tokyo time on the route's
        // yyyyMMdd date; 30,600 s is 08:30. The alarm sounds once per leg within 300 m, between
        // departure and four hours past arrival. A missing date makes parsing throw into the
        // caller's handler.
        if (accurate) { double distance = Geo.distance(position.getLatitude(), position.getLongitude(), to.getDouble("lat"), to.getDouble("lng")); put("remaining", distance); String date = route.optString("date"); long departure = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli() + leg.optLong("departure") * 1000L; long arrival = LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(ZoneId.of("Asia/Tokyo")).toInstant().toEpochMilli() + leg.optLong("arrival") * 1000L; if (System.currentTimeMillis() < departure) put("detail", state.optString("detail") + " · まだ出発予定時刻前です"); if (System.currentTimeMillis() > arrival + 4L * 3_600_000L) put("detail", "旅程の予定時刻から大きく経過しています。検索し直してください。"); if (distance < 300 && !alarmed && System.currentTimeMillis() >= departure && System.currentTimeMillis() <= arrival + 4L * 3_600_000L) { alarmed = true; speak(("walk".equals(leg.optString("kind")) ? "移動先、" : "降りる場所、") + to.getString("name") + "の近くです。車内の案内を確認してください。"); } }
        else { put("remaining", -1); put("detail", state.optString("detail") + " · GPS精度不足、到着通知は利用できません"); } publish();
    }
    /**
     * Captures the route and generation, builds the new route and guide on the worker, then
     * applies them on the main thread only if the same trip is still active. The accepted route is
     * saved so a later start reloads it.
     */
    private void reroute(Location origin) {
        rerouting = true; lastReroute = SystemClock.elapsedRealtime(); put("text", "経路を再探索しています"); speak("経路を再探索しています"); JSONObject oldRoute = route; int token = generation;
        worker.execute(() -> { try { JSONObject next = OnlineRoutes.reroute(oldRoute, origin); OnlineGuide nextGuide = new OnlineGuide(OnlineRoutes.parse(next)); handler.post(() -> { if (!alive || !active || token != generation) return; route = next; routeSnapshot = next.toString(); revision++; guide = nextGuide; rerouting = false; try { save(this, next.toString()); } catch (Exception ignored) {} put("error", ""); put("text", "経路を更新しました"); publish(); }); }
        catch (Exception e) { handler.post(() -> { if (!alive || token != generation) return; rerouting = false; put("error", "再探索できません。通信を確認して安全に停車してください"); publish(); }); } });
    }
    /**
     * Stops fixes and deletes the saved route, then stops the service after 8 s unless a new START
     * has bumped the generation.
     */
    private void finishJourney() {
        arriving = true; put("text", "案内終点付近です。周囲を確認してください"); speak(state.optString("text")); publish(); locations.removeUpdates(this); file(this).delete(); int finishGeneration = generation; handler.postDelayed(() -> { if (generation == finishGeneration) stopSelf(); }, 8000);
    }
    @Override public IBinder onBind(Intent intent) { return null; }
    /**
     * Zeroing lastFix makes the next health tick treat the trip as stale.
     */
    @Override public void onProviderDisabled(String provider) { lastFix = 0; put("accurate", false); put("text", "位置情報が無効です。GPSを確認してください"); if (tts != null) tts.stop(); publish(); }
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onDestroy() {
        // Bumping generation voids pending reroute and finish callbacks; clearing the handler
        // cancels the health loop and queued posts.
        alive = false; active = false; generation++; instance = null; handler.removeCallbacksAndMessages(null); worker.shutdownNow();
        try { locations.removeUpdates(this); } catch (Exception ignored) {}
        // The final state goes straight to listeners without publish, so no notification is
        // reposted.
        if (tts != null) { tts.stop(); tts.shutdown(); } if (audio != null) audio.abandonAudioFocusRequest(focus); if (wake != null && wake.isHeld()) wake.release(); stopForeground(true); put("active", false); snapshot = state.toString(); for (Listener listener : listeners) listener.changed(snapshot); super.onDestroy();
    }
}
