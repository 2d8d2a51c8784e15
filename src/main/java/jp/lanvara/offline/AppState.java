/*
 * Process-wide shared state for the offline app: the current route with a change counter, the last
 * location, navigation and mute flags, on-screen texts, and a single-thread executor plus one
 * shared router for route work.
 */
package jp.lanvara.offline;

import android.location.Location;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lanvara.core.OfflineRouter;
import jp.lanvara.core.RouteData;

public final class AppState {
    public static volatile RouteData route;
    public static volatile long routeVersion;
    public static volatile Location location;
    public static volatile boolean navigating;
    public static volatile boolean busy;
    public static volatile boolean muted;
    public static volatile String guidance = "目的地を選んで、出かけよう。";
    public static volatile String detail = "オフライン対応 · Googleの地図ではありません";
    public static volatile String voiceStatus = "音声未初期化";
    public static final ExecutorService routes = Executors.newSingleThreadExecutor();
    public static final OfflineRouter router = new OfflineRouter();

    /**
     * Increments routeVersion after storing the route, so a reader that kept the old number can
     * tell that a new route has arrived.
     */
    public static void setRoute(RouteData data) {
        route = data;
        routeVersion++;
    }
}
