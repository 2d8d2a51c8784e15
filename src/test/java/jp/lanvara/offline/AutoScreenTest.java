/*
 * Runs the car screen as the host would. It builds LanvaraAutoService, creates a session and its
 * first screen, and reads the list templates that screen returns. After a route is saved, pressing
 * the start row sends a START intent, which the test feeds to OnlineNavService by hand. The test
 * then checks the navigation template and the route painted on a natively rendered surface, and
 * that ending guidance stops the service and returns the list. A second test checks that host
 * validation depends on the debuggable flag.
 */
package jp.lanvara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.car.app.validation.HostValidator;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import java.util.List;

import jp.lanvara.auto.LanvaraAutoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

/** The car screen (J9) as the car host starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoScreenTest {
    /**
     * Casts to ListTemplate, so a screen that returns any other template fails the test with a
     * ClassCastException.
     */
    private static List<String> rows(Template t) {
        return ((ListTemplate) t).getSingleList().getItems().stream().map(r -> r.getTitle().toString()).toList();
    }

    /**
     * Counts pixels exactly equal to rgb(15, 157, 120), the route colour, across every column and
     * row. Because the match is exact, blended edge pixels are not counted.
     */
    private static int routePixels(Bitmap b) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            for (int y = 0; y < b.getHeight(); y++) if (b.getPixel(x, y) == Color.rgb(15, 157, 120)) n++;
        }
        return n;
    }

    @Test public void listStartsGuidanceThatThePaintedRouteAndStopFollow() throws Exception {
        Application app = Start.prepare(35.6800, 139.7600);
        Session session = Robolectric.buildService(LanvaraAutoService.class).create().get().createSession(new SessionInfo());
        Screen screen = session.onCreateScreen(new Intent());
        ((LifecycleRegistry) screen.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        // With no saved route, the list offers only a prompt to pick a destination on the phone
        // and a refresh row.
        assertEquals(List.of("スマホで行き先を決めてください", "状態を更新"), rows(screen.onGetTemplate()));
        Start.saveRoute(35.676, 139.766);
        assertEquals(List.of("保存した経路でナビ開始", "状態を更新"), rows(screen.onGetTemplate()));

        // Pressing the row starts a service instead of navigating directly; the test takes that
        // intent from the shadow application and runs the service itself.
        Start.press(screen.onGetTemplate(), "保存した経路でナビ開始");
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START", start.getAction());
        ServiceController<OnlineNavService> nav = Robolectric.buildService(OnlineNavService.class, start).create().startCommand(0, 1);
        // Lets queued work finish so the screen sees the new guidance state before its template is
        // read.
        Start.idle();
        Template navigation = screen.onGetTemplate();
        assertTrue(navigation instanceof NavigationTemplate);

        Bitmap bitmap = Start.surface(session, 400, 240);
        // More than 500 route-coloured pixels on a 400 x 240 surface shows that the route was
        // painted.
        assertTrue(routePixels(bitmap) > 500);
        // Later states come without the route: it stays drawn.
        Start.fix(35.6800, 139.7620);
        assertTrue(routePixels(bitmap) > 500);

        Start.press(navigation, "案内終了");
        // Ending guidance from the car screen makes the service stop itself; once it is destroyed,
        // the screen goes back to the idle list.
        assertTrue(shadowOf(nav.get()).isStoppedBySelf());
        nav.destroy();
        Start.idle();
        assertEquals(List.of("スマホで行き先を決めてください", "状態を更新"), rows(screen.onGetTemplate()));
    }

    @Test public void debuggableBuildsAcceptEveryHostOthersTheListedOnes() {
        LanvaraAutoService service = Robolectric.buildService(LanvaraAutoService.class).create().get();
        // Flags are changed directly on the application info, and createHostValidator reads them
        // on each call, so one service covers both cases.
        service.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator());
        service.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        HostValidator validator = service.createHostValidator();
        // The listed host package is accepted, and any unlisted package is rejected.
        assertTrue(validator.isValidHost("com.google.android.projection.gearhead"));
        assertFalse(validator.isValidHost("com.example.host"));
    }
}
