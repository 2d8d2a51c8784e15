/*
 * Each test starts one part of the app under Robolectric with native graphics on a tall
 * phone-sized configuration, then prints the visible text and saves PNG snapshots. Every test
 * first calls prepare, which grants fine location, copies the sample extract into the segments
 * directory and seeds AppState.location from a simulated GPS fix. The online and car tests also
 * start a local RouteServer through routeService and point the app at it with a system property.
 * The UI is driven through find and click, or press on car templates, and background work is
 * awaited with await, which alternates short sleeps with idling the main looper.
 */
package jp.lanvara.offline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.car.app.AppManager;
import androidx.car.app.Screen;
import androidx.car.app.Session;
import androidx.car.app.SessionInfo;
import androidx.car.app.SurfaceContainer;
import androidx.car.app.model.Action;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.car.app.navigation.model.NavigationTemplate;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.lanvara.auto.LanvaraAutoService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import routeservice.RouteServer;

/**
 * The README's start commands: each starts a part of the app in Robolectric the way Android
 * starts it, prints what its screen shows and saves a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1200dp")
public class Start {
    /**
     * Time stamp of the last simulated fix, shared by every fix call so that successive fixes
     * always get strictly rising times.
     */
    private static long stamp;

    /** The launcher starts MainActivity; a destination is searched by coordinates and routed. */
    @Test public void phone() throws Exception {
        // The starting fix is in central Tokyo, close to the coordinates that are searched next.
        prepare(35.6800, 139.7600);
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // A non-null typed value sets the text of the field whose hint matches, which is the query
        // field's hint in MainActivity.
        click(main, "場所の名前、または 35.68, 139.76", "35.676, 139.766");
        click(main, "検索", null);
        // The search runs on its own thread and posts its results back, so the test waits for the
        // result button labelled with the coordinates.
        await(() -> find(main.getWindow().getDecorView(), "座標 35.676, 139.766 · 座標") != null);
        click(main, "座標 35.676, 139.766 · 座標", null);
        click(main, "経路を計算（端末内）", null);
        // The route is computed on AppState.routes and published on the UI thread, so this waits
        // until AppState.route has been set.
        await(() -> AppState.route != null);
        // Advancing the clock by one second lets MainActivity's one-second refresh run, so the
        // route line is on screen before the snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(main, "main");
    }

    /** OnlineActivity opened with a destination, against the routing-service stand-in. */
    @Test public void online() throws Exception {
        Application app = prepare(35.6800, 139.7600);
        HttpServer server = routeService();
        // The extras match those that MainActivity.openOnline puts, and a fresh activity with a
        // lat extra builds the route in onCreate.
        Activity screen = Robolectric.buildActivity(OnlineActivity.class, new Intent(app, OnlineActivity.class)
                .putExtra("name", "三丁目").putExtra("lat", 35.676).putExtra("lon", 139.766)
                .putExtra("mode", "car")).setup().get();
        // Robolectric only records a service start, so the test waits for the intent that route
        // posts from its worker thread and then runs the service itself.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(OnlineNavService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // A second fix, 0.002° of longitude east of the first, gives the running service a new
        // position before the screen is captured.
        fix(35.6800, 139.7620);
        show(screen, "online");
        // The server is stopped with no delay once the snapshot is saved.
        server.stop(0);
    }

    /** The car host's part: session, screen, template, start, surface, pinch, stop. */
    @Test public void car() throws Exception {
        Application app = prepare(35.6800, 139.7600);
        // saveRoute reads AppState.location, which prepare has just set, as the starting point of
        // the saved route.
        saveRoute(35.676, 139.766);

        LanvaraAutoService service = Robolectric.buildService(LanvaraAutoService.class).create().get();
        Session session = service.createSession(new SessionInfo());
        Screen screen = session.onCreateScreen(new Intent());
        ((LifecycleRegistry) screen.getLifecycle()).handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        press(print(screen.onGetTemplate()), "保存した経路でナビ開始");
        // Pressing the row only records a service start; the service is built from that intent and
        // given a start command here.
        ServiceController<OnlineNavService> nav = Robolectric.buildService(OnlineNavService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        fix(35.6800, 139.7620);
        Template navigation = print(screen.onGetTemplate());

        // An 800 × 480 surface at 160 dpi is handed over before any painting is captured.
        Bitmap bitmap = surface(session, 800, 480);
        save(bitmap, "car");
        // The scale call is centred on the middle of the 800 × 480 surface with a factor of 2; the
        // same bitmap is saved again, so car-zoomed shows whatever has been painted onto it since.
        session.getCarContext().getCarService(AppManager.class).getSurfaceCallback().onScale(400, 240, 2f);
        save(bitmap, "car-zoomed");

        press(navigation, "案内終了");
        // Robolectric does not destroy a service that stops itself, so the test destroys it only
        // in that case, as the system would.
        if (shadowOf(nav.get()).isStoppedBySelf()) nav.destroy();
        idle();
        // The template after the end of guidance is printed to show what the screen falls back to.
        print(screen.onGetTemplate());
    }

    /** The host hands the screen a drawing surface; what is painted on it lands in the bitmap. */
    static Bitmap surface(Session session, int width, int height) {
        // The bitmap is returned to the caller, which saves it after painting and again after
        // zooming.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Surface surface = new Surface() {
            // Every lock returns a new canvas over the same bitmap and ignores the dirty
            // rectangle, so all painting accumulates in one bitmap and posting has nothing to do.
            @Override public Canvas lockCanvas(Rect dirty) { return new Canvas(bitmap); }
            @Override public void unlockCanvasAndPost(Canvas canvas) {}
        };
        session.getCarContext().getCarService(AppManager.class).getSurfaceCallback()
                .onSurfaceAvailable(new SurfaceContainer(surface, 160));
        return bitmap;
    }

    /** Fine location granted, a fix at (lat, lon), the sample extract installed. */
    static Application prepare(double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The paths are relative to the working directory, so the tests must run from the project
        // root; REPLACE_EXISTING lets repeated runs overwrite the copy.
        Files.copy(new File("examples/extracts/tokyo-sample.osm").toPath(),
                new File(FilesStore.segments(app), "tokyo-sample.osm").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The fix has to be delivered before reading the last known location, or AppState.location
        // could stay null.
        fix(lat, lon);
        AppState.location = app.getSystemService(LocationManager.class)
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return app;
    }

    /** The routing-service stand-in on a free loopback port, with the app pointed at it. */
    static HttpServer routeService() throws Exception {
        // Port 0 asks the system for any free port, and the port actually bound is read back from
        // the server address.
        HttpServer server = RouteServer.start(new File("examples/extracts"),
                new File("src/main/assets/profiles"), 0);
        System.setProperty("lanvara.routing.url", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** A car route from the current fix, saved as OnlineActivity saves it, from the stand-in service. */
    static void saveRoute(double lat, double lng) throws Exception {
        HttpServer server = routeService();
        try {
            // The request JSON has the same shape that OnlineActivity.route builds: the mode, plus
            // "to" holding lat, lng and name.
            OnlineNavService.save(RuntimeEnvironment.getApplication(), OnlineRoutes.reroute(new JSONObject()
                    .put("mode", "car").put("to", new JSONObject().put("lat", lat).put("lng", lng)
                    .put("name", "目的地")), AppState.location).toString());
        } finally {
            // The server is stopped even when reroute or save throws.
            server.stop(0);
        }
    }

    /** A fresh, accurate GPS fix a second after the last, delivered to every listener. */
    static void fix(double lat, double lon) {
        // Idling one second first moves Robolectric's clock, so the elapsed realtime below is a
        // second later than the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(8);
        // Each fix gets its own time stamp, as OnlineGuide counts a repeated one only once.
        stamp = Math.max(stamp + 1, System.currentTimeMillis());
        fix.setTime(stamp);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(fix);
        // Listeners are called through the main looper, so idling delivers the fix before
        // returning.
        idle();
    }

    /**
     * Runs every task on the main looper that is due now, without advancing the clock.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for work that other threads post back. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop gives up after 500 rounds of 20 ms, about 10 s, and returns without failing;
        // the caller then carries on either way.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /** The view showing this text or hint, or null. */
    static TextView find(View view, String text) {
        // String.valueOf turns a missing hint into the text "null" instead of throwing; the search
        // is depth first, so the first match in child order wins.
        if (view instanceof TextView t && (text.equals(String.valueOf(t.getText())) || text.equals(String.valueOf(t.getHint())))) return t;
        if (view instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Types into the field with this hint, or clicks the view with this text. */
    static void click(Activity activity, String text, String typed) {
        // A text that is not on screen gives null here, and the test then ends with a
        // NullPointerException.
        TextView view = find(activity.getWindow().getDecorView(), text);
        if (typed != null) view.setText(typed);
        else view.performClick();
        // Idling runs anything the click or the typing posted to the main looper.
        idle();
    }

    /**
     * Prints the texts of the window and saves a full-size snapshot of it under the given name.
     */
    static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        texts(root).forEach(t -> System.out.println("| " + t));
        // Uses the decor view's laid-out size, so the activity must already have been set up and
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        save(bitmap, name);
    }

    /**
     * Writes the bitmap to target/screen-name.png; the target directory must already exist, and
     * the quality value has no effect for PNG.
     */
    static void save(Bitmap bitmap, String name) throws Exception {
        File png = new File("target/screen-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png);
    }

    /** Every text on the screen, in order. */
    static List<String> texts(View view) {
        List<String> all = new ArrayList<>();
        // Empty texts are skipped; children are visited depth first, so the order follows the view
        // tree.
        if (view instanceof TextView t && t.getText().length() > 0) all.add(t.getText().toString());
        if (view instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) all.addAll(texts(g.getChildAt(i)));
        }
        return all;
    }

    /**
     * Prints the title and rows of a list template, or the action titles of a navigation template,
     * and returns the template so calls can be chained; any other template prints nothing.
     */
    static Template print(Template template) {
        if (template instanceof ListTemplate list) {
            System.out.println("[list] " + list.getTitle());
            for (Row row : list.getSingleList().getItems()) System.out.println("  row: " + row.getTitle() + " " + row.getTexts());
        } else if (template instanceof NavigationTemplate navigation) {
            System.out.print("[navigation]");
            for (Action action : navigation.getActionStrip().getActions()) System.out.print(" [" + action.getTitle() + "]");
            System.out.println();
        }
        return template;
    }

    /** Presses the row or action with this title. */
    static void press(Template template, String title) {
        if (template instanceof ListTemplate list) {
            // Every row with a matching title is clicked, not only the first one.
            for (Row row : list.getSingleList().getItems()) if (title.contentEquals(row.getTitle())) row.getOnClickListener().onClick();
        } else {
            // Any template that is not a list is cast to a navigation template, so any other type
            // throws ClassCastException.
            for (Action action : ((NavigationTemplate) template).getActionStrip().getActions()) {
                if (title.contentEquals(action.getTitle())) action.getOnClickListener().onClick();
            }
        }
        // Idling lets the click's posted work, such as a service start or a template change, take
        // effect before the next step.
        idle();
    }
}
