/*
 * Finds and creates the app's offline storage folders and copies bundled assets into them. Pack
 * data lives under an "offline" folder in app-specific external storage, or in internal storage
 * when that is unavailable. Profiles and the places database always stay in internal storage. Each
 * folder getter creates its folder on demand.
 */
package jp.lanvara.offline;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

public final class FilesStore {
    public static File root(Context c) {
        File base = c.getExternalFilesDir(null);
        if (base == null) base = c.getFilesDir();
        return dir(new File(base, "offline"));
    }

    /**
     * Throws IllegalStateException when the folder is missing and cannot be created.
     */
    public static File dir(File d) {
        if (!d.exists() && !d.mkdirs()) throw new IllegalStateException("保存先を作成できません: " + d);
        return d;
    }

    public static File maps(Context c) { return dir(new File(root(c), "maps")); }
    public static File segments(Context c) { return dir(new File(root(c), "segments4")); }
    public static File incoming(Context c) { return dir(new File(root(c), "incoming")); }
    public static File profiles(Context c) { return dir(new File(c.getFilesDir(), "profiles2")); }

    /**
     * Closes both streams, including the one passed in, and overwrites any existing output.
     */
    public static void copy(InputStream in, File out) throws IOException {
        try (InputStream source = in; OutputStream target = new FileOutputStream(out)) {
            byte[] buffer = new byte[1 << 16];
            for (int n; (n = source.read(buffer)) != -1;) target.write(buffer, 0, n);
        }
    }

    /**
     * ATOMIC_MOVE needs source and target on one file system, which holds here since incoming,
     * maps and segments all sit under root.
     */
    public static void atomicMove(File from, File to) throws IOException {
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    public static synchronized void prepare(Context c) throws IOException {
        for (String name : c.getAssets().list("profiles")) {
            File out = new File(profiles(c), name);
            if (!out.isFile()) {
                // Copied through a .part file, as the database below, so that a truncated
                // profile is never kept under its final name.
                File tmp = new File(profiles(c), name + ".part");
                copy(c.getAssets().open("profiles/" + name), tmp);
                atomicMove(tmp, out);
            }
        }
        // The database asset is gzip-compressed and is inflated while copying; an existing file is
        // never replaced.
        File db = new File(c.getFilesDir(), "places-v1.db");
        if (!db.isFile()) {
            File tmp = new File(c.getFilesDir(), "places-v1.db.part");
            copy(new GZIPInputStream(c.getAssets().open("places.db.data")), tmp);
            atomicMove(tmp, db);
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    public static String assetText(Context c, String name) throws IOException {
        try (InputStream in = c.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[1 << 14];
            for (int n; (n = in.read(b)) != -1;) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }
}
