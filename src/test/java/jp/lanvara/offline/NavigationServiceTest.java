/*
 * Tests offline guidance in NavigationService. The route comes from the shared AppState.router,
 * using the segment and profile files that FilesStore prepares, and is published with
 * AppState.setRoute for the service to read. Fixes are sent in through Start.fix. The first test
 * checks the guidance text, the speech from the shadowed TextToSpeech, rerouting after repeated
 * off-route fixes, arrival and the self-stop. The second test stops guidance through the first
 * action of the notification.
 */
package jp.lanvara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import jp.lanvara.core.RouteData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Offline guidance (J4): NavigationService follows fixes along a route that OfflineRouter made. */
@RunWith(RobolectricTestRunner.class)
public class NavigationServiceTest {
    @Test public void guidesSpeaksReroutesArrivesAndStops() throws Exception {
        Application app = Start.prepare(35.6800, 139.7600);
        FilesStore.prepare(app);
        // Without the motorway: south, left, east, left, north to the destination.
        AppState.setRoute(AppState.router.calculate(FilesStore.segments(app), FilesStore.profiles(app),
                35.68, 139.76, 35.68, 139.766, "car", false, true));
        // Registers a local Japanese voice so that completing init can select it; voiceStatus then
        // reports an offline Japanese voice.
        ShadowTextToSpeech.addVoice(new Voice("ja-JP-local", Locale.JAPAN, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Set.of()));
        ServiceController<NavigationService> service = Robolectric.buildService(NavigationService.class).create();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // TTS init is completed by hand before startCommand, as the shadow engine never calls the
        // listener itself.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("オフライン日本語音声", AppState.voiceStatus);
        service.startCommand(0, 1);
        // Before any fix, the notification text says that GPS is being checked.
        assertEquals("GPSを確認しています", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString("android.text"));

        Start.fix(35.6790, 139.7600);
        // The turn lies about 0.001 degrees of latitude south of this fix, about 111 m. The
        // displayed text keeps 111, while the spoken text rounds it to 110.
        assertEquals("111 m 先 · 左折します", AppState.guidance);
        assertEquals("およそ 110 メートル先、左折します", shadowOf(tts).getLastSpokenText());

        // Three fixes far off the route: a new route from here to the old destination.
        long version = AppState.routeVersion;
        // Three fixes at longitude 139.7641, each moved north 0.00002 degrees, are off the route.
        // The new route is computed off the main thread, so the test waits for routeVersion to
        // change.
        for (int i = 0; i < 3; i++) Start.fix(35.6788 + i * 0.00002, 139.7641);
        Start.await(() -> AppState.routeVersion != version);
        RouteData route = AppState.route;
        assertEquals("経路を更新しました", AppState.guidance);
        // The new route starts at latitude 35.678 and still ends at the old destination's
        // longitude, 139.766.
        assertEquals(35.678, route.lat[0], 1e-6);
        assertEquals(139.766, route.lon[route.lon.length - 1], 1e-6);

        Start.fix(35.6800, 139.7660);
        assertEquals("目的地付近に到着しました", AppState.guidance);
        assertEquals("目的地付近に到着しました。周囲を確認してください。", shadowOf(tts).getLastSpokenText());
        // Idling five seconds lets the delayed stop after arrival run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test public void stopFromTheNotificationEndsGuidance() throws Exception {
        Start.prepare(35.6800, 139.7600);
        // A two-point route with no cues and 60 seconds, built directly, so this test does not
        // depend on the router.
        AppState.setRoute(new RouteData(new double[] {35.68, 35.68}, new double[] {139.76, 139.77},
                List.of(), 60, "car", false, false));
        ServiceController<NavigationService> service =
                Robolectric.buildService(NavigationService.class).create().startCommand(0, 1);
        assertTrue(AppState.navigating);
        // The stop intent comes from the PendingIntent of the notification's first action and is
        // delivered as a second start command.
        Intent stop = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent)
                .getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service clears AppState.navigating.
        assertFalse(AppState.navigating);
    }
}
