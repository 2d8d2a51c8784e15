/*
 * Tests OnlineNavService following an online route, a transit journey leg by leg, and lock-screen
 * guidance. Each test prepares the app at one origin, makes Japanese TTS available, and starts the
 * service through start. That helper completes TTS init before the first start command, so the
 * opening announcement is spoken. State is read back as JSON from OnlineNavService.snapshot,
 * speech comes from the shadow TTS, and the notification is looked up by id 17.
 */
package jp.lanvara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Online guidance (J6), transit (J7) and the lock screen (J8), each from its start. */
@RunWith(RobolectricTestRunner.class)
public class OnlineNavServiceTest {
    private Application app;
    private ServiceController<OnlineNavService> service;
    private TextToSpeech tts;

    @Before public void setUp() throws Exception {
        app = Start.prepare(35.6800, 139.7600);
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
    }

    @After public void tearDown() {
        // Service is null when a test fails before calling start; otherwise destroying it keeps
        // one test's service from running into the next.
        if (service != null) service.destroy();
    }

    /**
     * Order matters: create, take the TTS instance the service made, report init success, then
     * startCommand.
     */
    private void start(Intent intent) {
        service = Robolectric.buildService(OnlineNavService.class, intent).create();
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        service.startCommand(0, 1);
    }

    private static JSONObject state() throws Exception { return new JSONObject(OnlineNavService.snapshot()); }

    private String spoken() { return shadowOf(tts).getLastSpokenText(); }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(17);
    }

    @Test public void onlineGuidanceFromOnlineActivity() throws Exception {
        // Local HTTP routing server from Start, stopped at the end of the test.
        HttpServer server = Start.routeService();
        Activity screen = Robolectric.buildActivity(OnlineActivity.class, new Intent(app, OnlineActivity.class)
                .putExtra("name", "三丁目").putExtra("lat", 35.676).putExtra("lon", 139.766)
                .putExtra("mode", "car")).setup().get();
        // The activity starts the service asynchronously, so the test waits for that start request
        // and then runs it.
        Start.await(() -> shadowOf(app).peekNextStartedService() != null);
        start(shadowOf(app).getNextStartedService());
        assertEquals("案内を開始します。画面を消しても案内を続けます", spoken());

        Start.fix(35.6800, 139.7645);
        assertEquals("↱", state().getString("arrow"));
        // The spoken distance is rounded to tens (140), while the screen shows 135 m.
        assertEquals("およそ 140 メートル先、右折します", spoken());
        assertTrue(Start.texts(screen.getWindow().getDecorView()).contains("↱ 135 m先\n右折します"));
        assertEquals(List.of("再読み上げ", "消音", "終了"),
                Arrays.stream(notification().actions).map(a -> a.title.toString()).toList());
        // REPEAT speaks the current instruction again, with 580 m left and the GPS accuracy of ±8
        // m.
        OnlineNavService.action(app, "REPEAT");
        assertEquals("右折します。残り 580 m · GPS ±8m", spoken());
        // MUTE toggles voice; the second call turns it back on so later speech can still be
        // checked.
        OnlineNavService.action(app, "MUTE");
        assertFalse(state().getBoolean("voice"));
        OnlineNavService.action(app, "MUTE");

        // Three fresh fixes off the route: a new route from the stand-in service.
        for (int i = 0; i < 4; i++) Start.fix(35.6790 + i * 0.00002, 139.7630);
        Start.await(() -> OnlineNavService.snapshot().contains("経路を更新しました"));
        // The fourth fix comes 5 s after the start, the least time before a first reroute.
        assertEquals(35.67906, state().getJSONObject("route").getJSONObject("from").getDouble("lat"), 1e-9);

        Start.fix(35.6760, 139.7660);
        assertEquals("案内終点付近です。周囲を確認してください", state().getString("text"));
        // Reaching the end deletes the saved route file, and idling eight seconds lets the delayed
        // self-stop run.
        assertFalse(OnlineNavService.file(app).exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        server.stop(0);
    }

    @Test public void aRestartDuringARerouteLeavesTurnSpeechOn() throws Exception {
        Start.saveRoute(35.676, 139.766);
        // A service that never answers keeps the reroute running through the restart.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("lanvara.routing.url", "http://127.0.0.1:" + silent.getLocalPort());
            start(new Intent(app, OnlineNavService.class).setAction("START"));
            for (int i = 0; i < 5; i++) Start.fix(35.6790 + i * 0.00002, 139.7630);
            assertTrue(state().getBoolean("rerouting"));
            // A second start command arrives during the reroute; turn speech must still be spoken
            // after it.
            service.startCommand(0, 2);
        }
        Start.fix(35.6800, 139.7645);
        assertEquals("およそ 140 メートル先、右折します", spoken());
    }

    @Test public void guidanceStartedWithLocationOffGetsFixesOnceItIsOn() throws Exception {
        Start.saveRoute(35.676, 139.766);
        ShadowLocationManager location = shadowOf(app.getSystemService(LocationManager.class));
        // Location is off when guidance starts; once it is turned on, fixes must still reach the
        // service.
        location.setLocationEnabled(false);
        start(new Intent(app, OnlineNavService.class).setAction("START"));
        location.setLocationEnabled(true);
        Start.fix(35.6800, 139.7645);
        assertEquals("↱", state().getString("arrow"));
    }

    /**
     * Departure 0 and arrival 86399 seconds span 00:00 to 23:59:59, so the leg is current at any
     * time of day; "to" holds the stop and its coordinates.
     */
    private static JSONObject leg(String line, String kind, String to, double lat, double lng) throws Exception {
        return new JSONObject().put("line", line).put("kind", kind).put("departure", 0).put("arrival", 86_399)
                .put("arrivalLabel", "23:59").put("to", new JSONObject().put("name", to).put("lat", lat).put("lng", lng));
    }

    @Test public void transitJourneyLegByLeg() throws Exception {
        // The journey is dated today in Asia/Tokyo as yyyyMMdd, so the date check passes.
        OnlineNavService.save(app, new JSONObject().put("mode", "transit")
                .put("date", LocalDate.now(ZoneId.of("Asia/Tokyo")).format(DateTimeFormatter.BASIC_ISO_DATE))
                .put("legs", new JSONArray().put(leg("JR山手線", "rail", "上野駅", 35.713768, 139.777254))
                        .put(leg("徒歩", "walk", "上野動物園", 35.716357, 139.771312))).toString());
        start(new Intent(app, OnlineNavService.class).setAction("START"));
        assertEquals("乗車前に時刻・行先を確認してください", state().getString("text"));

        // A fix about 200 m south of the station triggers the alight alert for the first leg.
        Start.fix(35.7120, 139.7770);
        assertEquals("JR山手線 → 上野駅", state().getString("text"));
        assertEquals("降りる場所、上野駅の近くです。車内の案内を確認してください。", spoken());
        Start.fix(35.7122, 139.7770);
        // A second fix near the station does not repeat the alert: only one such line was spoken.
        assertEquals(1, shadowOf(tts).getSpokenTextList().stream().filter(t -> t.startsWith("降りる場所")).count());
        // Beyond 300 m of the next leg's end, no alert.
        OnlineNavService.action(app, "NEXT");
        assertEquals("徒歩 → 上野動物園", state().getString("text"));
        assertTrue(state().getString("detail").contains("区間 2 / 2"));
        Start.fix(35.7162, 139.7710);
        assertEquals("移動先、上野動物園の近くです。車内の案内を確認してください。", spoken());
        // NEXT on the last leg ends the journey and deletes the saved file.
        OnlineNavService.action(app, "NEXT");
        assertEquals("案内終点付近です。周囲を確認してください", state().getString("text"));
        assertFalse(OnlineNavService.file(app).exists());
    }

    @Test public void lockScreenGuidanceFollowsTheSetting() throws Exception {
        Start.saveRoute(35.676, 139.766);
        start(new Intent(app, OnlineNavService.class).setAction("START"));
        Activity online = Robolectric.buildActivity(OnlineActivity.class).setup().get();
        Start.click(online, "ロック画面に案内を表示", null);
        // With the lock-screen setting on, the notification's content intent opens
        // LockGuidanceActivity.
        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(LockGuidanceActivity.class.getName(), open.getComponent().getClassName());

        Activity lock = Robolectric.buildActivity(LockGuidanceActivity.class, open).setup().get();
        Start.fix(35.6800, 139.7645);
        assertTrue(Start.texts(lock.getWindow().getDecorView()).contains("↱ 135 m先\n右折します"));
        Start.click(lock, "音声 ON / OFF", null);
        assertFalse(state().getBoolean("voice"));
        Start.click(lock, "案内を終了", null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(lock.isFinishing());

        // Turning the setting off makes the lock activity finish as soon as it is opened.
        Start.click(online, "ロック画面に案内を表示", null);
        assertTrue(Robolectric.buildActivity(LockGuidanceActivity.class, open).setup().get().isFinishing());
    }
}
