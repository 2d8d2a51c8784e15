/*
 * Reads the catalog of downloadable map and segment packs, and runs their downloads as a job list
 * kept as JSON in the "downloads" preferences. queue appends queued jobs, and startNext hands at
 * most one job at a time to DownloadManager. complete is called from the broadcast receiver or
 * from recover, and moves a job through active, verifying and done or error. A done job's file is
 * checked by validate and then moved into place. The synchronized methods serialize
 * read-modify-write cycles on the job list within the process.
 */
package jp.lanvara.offline;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import ixrelio.mapaccess.PhysicalFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mapsforge.map.reader.MapFile;

public final class DataPacks {
    /**
     * One catalog entry; every field except "updated" is required, so a missing key throws
     * JSONException, while an absent "updated" becomes an empty string.
     */
    public static class Pack {
        public String id, name, file, url, kind, updated;
        public long bytes;

        Pack(JSONObject o) throws JSONException {
            id = o.getString("id");
            name = o.getString("name");
            file = o.getString("file");
            url = o.getString("url");
            kind = o.getString("kind");
            updated = o.optString("updated");
            bytes = o.getLong("bytes");
        }

        /**
         * Packs of kind "map" go in the maps folder and every other kind in segments; a file at
         * this path is what counts as installed.
         */
        public File target(Context c) {
            return new File(kind.equals("map") ? FilesStore.maps(c) : FilesStore.segments(c), file);
        }
    }

    /**
     * Re-reads and parses the asset on each call, and find calls it for every lookup; any read or
     * parse failure is rethrown as IllegalStateException.
     */
    public static List<Pack> catalog(Context c) {
        try {
            JSONArray a = new JSONObject(FilesStore.assetText(c, "catalog.json")).getJSONArray("items");
            List<Pack> r = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) r.add(new Pack(a.getJSONObject(i)));
            return r;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparsable stored value yields an empty list, so corrupt state loses all job
     * history instead of failing.
     */
    private static JSONArray jobs(Context c) {
        try {
            return new JSONArray(prefs(c).getString("jobs", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private static void save(Context c, JSONArray a) {
        // commit writes before returning, so the new job state is on disk before the next step,
        // such as enqueueing with DownloadManager.
        prefs(c).edit().putString("jobs", a.toString()).commit();
    }

    private static Pack find(Context c, String id) {
        for (Pack p : catalog(c)) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * Decimal units: 1_500_000_000 gives "1.50 GB", and 350_000_000 gives "350.0 MB".
     */
    public static String size(long b) {
        return b >= 1_000_000_000 ? String.format(Locale.JAPAN, "%.2f GB", b / 1_000_000_000d)
                : String.format(Locale.JAPAN, "%.1f MB", b / 1_000_000d);
    }

    /**
     * Sums catalog sizes of packs whose target file is absent; partial download progress is not
     * subtracted.
     */
    public static long remaining(Context c, List<Pack> packs) {
        long n = 0;
        for (Pack p : packs) if (!p.target(c).isFile()) n += p.bytes;
        return n;
    }

    /**
     * Requires free space for the missing packs plus a 350 MB margin; for example, two missing 200
     * MB packs need 750.0 MB. Installed packs and packs with a live job are skipped, and done,
     * error or cancelled entries stay in the list while a fresh queued entry is appended. When
     * wifi is true, the download may use Wi-Fi only.
     */
    public static synchronized void queue(Context c, List<Pack> packs, boolean wifi) throws Exception {
        long needed = remaining(c, packs) + 350_000_000L;
        if (FilesStore.root(c).getUsableSpace() < needed)
            throw new IOException("空き容量が不足しています。最低 " + size(needed) + " を空けてください。");
        JSONArray a = jobs(c);
        for (Pack p : packs) {
            if (p.target(c).isFile()) continue;
            boolean exists = false;
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                if (j.getString("pack").equals(p.id) && Arrays.asList("queued", "active", "verifying")
                        .contains(j.getString("state"))) exists = true;
            }
            if (!exists) a.put(new JSONObject().put("pack", p.id).put("state", "queued")
                    .put("wifi", wifi).put("dm", -1));
        }
        save(c, a);
        startNext(c);
    }

    /**
     * Keeps one download in flight: it returns while any job is active or verifying, and otherwise
     * starts the first queued job in list order. Queued jobs whose pack left the catalog are
     * skipped and stay queued. A failure is only recorded under the "error" preference.
     */
    public static synchronized void startNext(Context c) {
        JSONArray a = jobs(c);
        try {
            for (int i = 0; i < a.length(); i++) {
                String s = a.getJSONObject(i).getString("state");
                if (Arrays.asList("active", "verifying").contains(s)) return;
            }
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                if (!j.getString("state").equals("queued")) continue;
                Pack p = find(c, j.getString("pack"));
                if (p == null) continue;
                File part = new File(FilesStore.incoming(c), p.file + ".part");
                // The .part file is DownloadManager's destination, so a leftover from an earlier
                // attempt is removed first.
                if (part.exists()) part.delete();
                DownloadManager.Request req = new DownloadManager.Request(Uri.parse(p.url));
                req.setTitle("よりみち: " + p.name);
                req.setDescription("オフライン地図・経路データ");
                req.setDestinationUri(Uri.fromFile(part));
                req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                req.setAllowedOverRoaming(false);
                // A missing flag means Wi-Fi only: metered networks are disallowed and only
                // NETWORK_WIFI is allowed; otherwise both Wi-Fi and mobile are allowed.
                boolean wifi = j.optBoolean("wifi", true);
                req.setAllowedOverMetered(!wifi);
                req.setAllowedNetworkTypes(!wifi ? DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE : DownloadManager.Request.NETWORK_WIFI);
                long id = ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
                j.put("dm", id);
                j.put("state", "active");
                save(c, a);
                return;
            }
        } catch (Exception e) {
            prefs(c).edit().putString("error", e.getMessage()).apply();
        }
    }

    /**
     * Matches the job by DownloadManager id and acts only while it is active or verifying, so
     * repeated broadcasts for finished jobs change nothing. A download that is still pending,
     * running or paused returns early and also skips startNext.
     */
    public static synchronized void complete(Context c, long id) {
        JSONArray a = jobs(c);
        try {
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                if (j.optLong("dm", -1) != id) continue;
                String state = j.getString("state");
                if (!Arrays.asList("active", "verifying").contains(state)) continue;
                DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
                try (Cursor q = dm.query(new DownloadManager.Query().setFilterById(id))) {
                    if (!q.moveToFirst()) {
                        j.put("state", "error");
                        j.put("error", "ダウンロード履歴が見つかりません。再試行してください。");
                        save(c, a); break;
                    }
                    int st = q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    if (st == DownloadManager.STATUS_FAILED) {
                        j.put("state", "error");
                        j.put("error", "ダウンロード失敗 (" + q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)) + ")");
                        save(c, a); break;
                    }
                    if (st != DownloadManager.STATUS_SUCCESSFUL) return;
                    Pack p = find(c, j.getString("pack"));
                    // A pack that left the catalog meanwhile ends in error, so it blocks no other.
                    if (p == null) {
                        j.put("state", "error");
                        j.put("error", "カタログにないデータです");
                        save(c, a); break;
                    }
                    File part = new File(FilesStore.incoming(c), p.file + ".part");
                    long expected = q.getLong(q.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    try {
                        // The part must exist, be non-empty and, when DownloadManager reports a
                        // total above zero, match it; an unknown total skips the comparison.
                        if (!part.isFile() || part.length() == 0 || (expected > 0 && part.length() != expected))
                            throw new IOException("ファイル長が一致しません");
                        // Saving "verifying" before validation lets recover retry a job cut off
                        // mid-check.
                        j.put("state", "verifying");
                        save(c, a);
                        validate(part, p.kind);
                        FilesStore.atomicMove(part, p.target(c));
                        j.put("state", "done");
                        j.put("installed", System.currentTimeMillis());
                        // Bumps the shared version to the install time, so readers of version()
                        // can notice new data.
                        prefs(c).edit().putLong("version", System.currentTimeMillis()).apply();
                    } catch (Exception e) {
                        j.put("state", "error");
                        j.put("error", "検証失敗: " + e.getMessage());
                        // The rejected part is deleted so a retry starts empty; the error state is
                        // saved just below.
                        part.delete();
                    }
                    save(c, a); break;
                }
            }
        } catch (Exception e) {
            prefs(c).edit().putString("error", e.toString()).apply();
        }
        startNext(c);
    }

    /**
     * Re-runs complete for each active or verifying job, which picks up downloads whose broadcast
     * was missed; jobs still downloading stay active. A failure on one job is ignored, and the
     * rest continue.
     */
    public static void recover(Context c) {
        JSONArray a = jobs(c);
        for (int i = 0; i < a.length(); i++) {
            try {
                JSONObject j = a.getJSONObject(i);
                if (Arrays.asList("active", "verifying").contains(j.getString("state")))
                    complete(c, j.getLong("dm"));
            } catch (Exception ignored) {}
        }
        startNext(c);
    }

    /**
     * A map must open as a mapsforge MapFile with a bounding box; other kinds fail when
     * PhysicalFile.checkFileIntegrity returns a non-null message.
     */
    public static void validate(File part, String kind) throws Exception {
        if (kind.equals("map")) {
            MapFile mf = new MapFile(part);
            try { if (mf.boundingBox() == null) throw new IOException("地図ヘッダーが不正です"); }
            finally { mf.close(); }
        } else {
            String e = PhysicalFile.checkFileIntegrity(part);
            if (e != null) throw new IOException(e);
        }
    }

    /**
     * Removes each live job that has a DownloadManager id and marks it cancelled; done and error
     * entries are kept. An exception abandons the pass without saving.
     */
    public static synchronized void cancel(Context c) {
        JSONArray a = jobs(c);
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                if (Arrays.asList("active", "queued", "verifying").contains(j.getString("state"))) {
                    if (j.optLong("dm", -1) >= 0) dm.remove(j.getLong("dm"));
                    j.put("state", "cancelled");
                }
            }
            save(c, a);
        } catch (Exception ignored) {}
    }

    /**
     * An installed file wins; otherwise only the newest job for the pack is read, scanning from
     * the end. Done or cancelled jobs and lookup failures fall through to the not-saved text. An
     * active job shows bytes so far over the reported total, or over the catalog size when the
     * total is unknown.
     */
    public static String status(Context c, Pack p) {
        if (p.target(c).isFile()) return "保存済み · " + size(p.target(c).length());
        JSONArray a = jobs(c);
        try {
            for (int i = a.length() - 1; i >= 0; i--) {
                JSONObject j = a.getJSONObject(i);
                if (!p.id.equals(j.getString("pack"))) continue;
                String s = j.getString("state");
                if (s.equals("queued")) return "待機中";
                if (s.equals("verifying")) return "ファイル検証中";
                if (s.equals("error")) return j.optString("error", "失敗");
                if (s.equals("active")) {
                    try (Cursor q = ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE))
                            .query(new DownloadManager.Query().setFilterById(j.getLong("dm")))) {
                        if (q.moveToFirst()) {
                            long got = q.getLong(q.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long total = q.getLong(q.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            return (q.getInt(q.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_PAUSED ? "通信待ち · " : "保存中 · ")
                                    + size(got) + " / " + size(total > 0 ? total : p.bytes);
                        }
                    }
                }
                break;
            }
        } catch (Exception ignored) {}
        return "未保存 · 約 " + size(p.bytes);
    }

    /**
     * Stays 0 until the first successful install.
     */
    public static long version(Context c) {
        return prefs(c).getLong("version", 0L);
    }
}
