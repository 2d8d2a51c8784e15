/*
 * Launches the phone activity from a launcher intent and drives it through its views by their
 * visible text. It covers place search, offline route calculation, starting guidance and the
 * data-pack download queue. Search and routing finish off the main thread, so the helpers poll
 * with Start.await and idle the main looper before reading on-screen texts. The download tests
 * move packs through their states by setting ShadowDownloadManager request status and sending
 * completion broadcasts.
 */
package jp.lanvara.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

/** The offline jobs, each from MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The search field's hint text, which Start.click uses to find the field and type into it.
     */
    private static final String QUERY = "場所の名前、または 35.68, 139.76";
    private Application app;
    private Activity main;

    @Before public void launch() throws Exception {
        // AppState.route is static, so a route left by an earlier test would otherwise carry into
        // this one.
        AppState.route = null;
        app = Start.prepare(35.6800, 139.7600);
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Setup waits until places-v1.db exists, because every search reads it.
        Start.await(() -> new File(app.getFilesDir(), "places-v1.db").isFile());
    }

    private List<String> texts() {
        // Advances the main looper by one second so posted UI updates show before the texts are
        // collected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Start.texts(main.getWindow().getDecorView());
    }

    /** Searches and returns the results listed, as "name · kind". */
    private List<String> search(String query) throws Exception {
        Start.click(main, QUERY, query);
        Start.click(main, "検索", null);
        // Waits until the "検索しています" (searching) text is gone, meaning results or the empty message
        // are in place.
        Start.await(() -> Start.find(main.getWindow().getDecorView(), "検索しています") == null);
        // Keeps only texts of the form "name · kind" for the known kinds, dropping every other
        // text in the window.
        return texts().stream().filter(t -> t.matches(".+ · (駅|名所|都道府県|市区町村|座標)")).toList();
    }

    private void chooseAndRoute(String coordinates) throws Exception {
        search(coordinates);
        Start.click(main, "座標 " + coordinates + " · 座標", null);
        Start.click(main, "経路を計算（端末内）", null);
        // Waits for the progress dialog to close, which happens whether routing succeeds or fails.
        Start.await(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test public void searchByNameOrCoordinatesSetsTheDestination() throws Exception {
        // The expected list fixes the result order as well as its contents.
        assertEquals(List.of("京都府 · 都道府県", "京都市 · 市区町村", "京都駅 · 駅", "東京都 · 都道府県"), search("京都"));
        Start.click(main, "京都駅 · 駅", null);
        assertTrue(texts().contains("目的地: 京都駅"));
        // A coordinate query yields one result, of kind 座標 (coordinates).
        assertEquals(List.of("座標 35.68, 139.76 · 座標"), search("35.68, 139.76"));
        assertEquals(List.of(), search("存在しない場所"));
        assertTrue(texts().contains("見つかりませんでした"));
    }

    @Test public void placeSearchRules() throws Exception {
        // An exact name comes before a longer one, whatever the population.
        assertEquals(List.of("富士山", "富士山駅"), PlaceSearch.search(app, "富士山").stream().map(p -> p.name).toList());
        // NFKC folds full-width letters; LIKE wildcards in the query are matched as text.
        assertEquals("京都府", PlaceSearch.search(app, "ＫＹＯＴＯ").get(0).name);
        // "_" and "%" would match any text as LIKE wildcards; matched literally, they find
        // nothing.
        assertEquals(List.of(), PlaceSearch.search(app, "_駅"));
        assertEquals(List.of(), PlaceSearch.search(app, "%"));
        // Latitude 99 is out of range, so this query gives no coordinate result.
        assertEquals(List.of(), PlaceSearch.search(app, "99, 139"));
    }

    @Test public void offlineRouteIsSetThenGuidanceStarts() throws Exception {
        // With motorways avoided, the cues match the router's no-motorway route: two left turns,
        // then arrival.
        Start.click(main, "高速道路を避ける", null);
        chooseAndRoute("35.68, 139.766");
        assertEquals(List.of("左折します", "左折します", "目的地付近です"),
                AppState.route.cues.stream().map(c -> c.text).toList());
        // The summary shows the route length in metres and the time rounded to whole minutes.
        assertTrue(texts().contains("経路 987 m · 約 2 分"));
        Start.click(main, "案内を開始", null);
        assertEquals(NavigationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test public void missingInputOrNoRouteIsShown() throws Exception {
        // Routing without a destination and starting guidance without a route each show a prompt
        // instead of failing.
        Start.click(main, "経路を計算（端末内）", null);
        assertTrue(texts().contains("目的地を選んでください"));
        Start.click(main, "案内を開始", null);
        assertTrue(texts().contains("先に経路を計算してください"));
        // An unreachable destination shows the router's own message after a fixed prefix and
        // leaves AppState.route null.
        chooseAndRoute("35.6795, 139.7752");
        assertTrue(texts().contains("経路を計算できません: 経路が見つかりません"));
        assertEquals(null, AppState.route);
    }

    @Test public void dataPacksDownloadOneAtATimeAndInstallOnceVerified() throws Exception {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        Start.click(main, "Wi-Fi接続時のみダウンロード", null);
        Start.click(main, "すべてダウンロード", null);
        // The first press enqueues only the map. The second press must add nothing, which is
        // confirmed after the routing pack starts.
        Start.await(() -> shadowOf(dm).getRequestCount() == 1);
        Start.click(main, "すべてダウンロード", null);
        ShadowDownloadManager.ShadowRequest map = Shadow.extract(shadowOf(dm).getRequest(0));
        assertTrue(map.getAllowedOverMetered());
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, map.getAllowedNetworkTypes());
        // The map pack shows as saving with 0.0 of 350.0 MB and the routing pack as waiting. The
        // remaining total is 350 + 120 = 470 MB.
        assertTrue(texts().contains("関東 地図: 保存中 · 0.0 MB / 350.0 MB\n関東 経路データ: 待機中\n未取得の合計 470.0 MB"));
        map.setStatus(DownloadManager.STATUS_PAUSED);
        // A paused download shows as waiting for the network on the line after the "オフラインデータ"
        // heading.
        assertTrue(texts().get(texts().indexOf("オフラインデータ") + 1).startsWith("関東 地図: 通信待ち"));

        File incoming = FilesStore.incoming(app);
        // Places tiny.map as the kanto.map.part file in incoming, then marks request 0 successful
        // with size 101 and sends the completion broadcast for id 0.
        Files.copy(new File("src/test/resources/tiny.map").toPath(), new File(incoming, "kanto.map.part").toPath());
        map.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        map.setTotalSize(101);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        // The map is installed and the routing data starts downloading.
        Start.await(() -> shadowOf(dm).getRequestCount() == 2);
        assertTrue(new File(FilesStore.maps(app), "kanto.map").isFile());
        ShadowDownloadManager.ShadowRequest routing = Shadow.extract(shadowOf(dm).getRequest(1));
        // Routing data with one node and no ways, which validation must reject.
        Files.writeString(new File(incoming, "kanto.osm.part").toPath(), "<osm><node id=\"1\" lat=\"35\" lon=\"139\"/></osm>");
        // Finished while no broadcast came: the next start recovers it.
        routing.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // No broadcast is sent for the routing pack, so only setting up a new activity can find
        // the finished request.
        Robolectric.buildActivity(MainActivity.class).setup();
        Start.await(() -> texts().stream().anyMatch(t -> t.contains("検証失敗")));
        // Validation fails with "道路のデータがありません" (no road data). The part file is deleted and the
        // remaining total drops to the routing pack's 120 MB.
        assertTrue(texts().contains("関東 地図: 保存済み · 0.0 MB\n関東 経路データ: 検証失敗: 道路のデータがありません\n未取得の合計 120.0 MB"));
        assertFalse(new File(incoming, "kanto.osm.part").exists());
        // The sample extract passes the same routing validation; it throws nothing.
        DataPacks.validate(new File("examples/extracts/tokyo-sample.osm"), "routing");
        // The second press queued nothing more: no further download was started.
        assertEquals(2, shadowOf(dm).getRequestCount());

        // A third press requeues the failed routing pack. Cancelling returns it to not-saved,
        // about 120 MB.
        Start.click(main, "すべてダウンロード", null);
        Start.await(() -> shadowOf(dm).getRequestCount() == 3);
        Start.click(main, "ダウンロードを中止", null);
        assertTrue(texts().get(texts().indexOf("オフラインデータ") + 1).contains("関東 経路データ: 未保存 · 約 120.0 MB"));
    }

    @Test public void aFinishedDownloadOfAPackNoLongerInTheCatalogBlocksNoOther() throws Exception {
        DownloadManager dm = app.getSystemService(DownloadManager.class);
        // Enqueues a download, marks it successful, and records it as an active job for a pack id
        // the catalog does not have.
        long old = dm.enqueue(new DownloadManager.Request(Uri.parse("https://example.org/old.map")));
        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(shadowOf(dm).getRequest(old))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.getSharedPreferences("downloads", 0).edit().putString("jobs", new JSONArray()
                .put(new JSONObject().put("pack", "old-map").put("state", "active").put("dm", old)).toString()).commit();
        // The app starts again after an update that dropped the pack.
        Robolectric.buildActivity(MainActivity.class).setup();
        Start.click(main, "すべてダウンロード", null);
        // After the restart, the press still enqueues a new request, so the stale job does not
        // hold up the queue.
        Start.await(() -> shadowOf(dm).getRequestCount() == 2);
        assertEquals(2, shadowOf(dm).getRequestCount());
    }
}
