/*
 * Looks up places by free text. A valid "lat, lon" pair returns one coordinate place without
 * opening the database. Any other query runs against the local SQLite file places-v1.db after
 * FilesStore.prepare.
 */
package jp.lanvara.offline;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PlaceSearch {
  public static class Place { public final String name, kind; public final double lat, lon; public Place(String name,double lat,double lon,String kind){this.name=name;this.lat=lat;this.lon=lon;this.kind=kind;} }
  public static List<Place> search(Context c, String raw) throws Exception {
    // NFKC turns full-width digits and punctuation into ASCII, so "３５．６" becomes "35.6".
    FilesStore.prepare(c); List<Place> out = new ArrayList<>(); String q = Normalizer.normalize(raw.trim(), Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    String[] parts = q.split("[,、\\s]+");
    // Out-of-range or unparsable pairs fall through to text search.
    if (parts.length == 2) { try { double lat = Double.parseDouble(parts[0]), lon = Double.parseDouble(parts[1]); if (lat >= -85 && lat <= 85 && lon >= -180 && lon <= 180) { out.add(new Place("座標 " + q, lat, lon, "座標")); return out; } } catch (NumberFormatException ignored) {} }
    // Inputs shorter than 2 characters return an empty list. Backslash is escaped first, so the
    // escapes added for % and _ are not doubled.
    if (q.length() < 2) return out; q = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    // Exact matches on the trimmed raw name rank first, then name prefixes, then the rest. Ties go
    // by population, highest first, with at most 50 results.
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(c.getFilesDir(), "places-v1.db").getPath(), null, SQLiteDatabase.OPEN_READONLY); Cursor r = db.rawQuery("SELECT name,lat,lon,kind FROM places WHERE search LIKE ? ESCAPE '\\' ORDER BY CASE WHEN name=? THEN 0 WHEN name LIKE ? ESCAPE '\\' THEN 1 ELSE 2 END,population DESC LIMIT 50", new String[]{"%" + q + "%", raw.trim(), q + "%"})) {
      while (r.moveToNext()) out.add(new Place(r.getString(0), r.getDouble(1), r.getDouble(2), r.getString(3)));
    } return out;
  }
}
