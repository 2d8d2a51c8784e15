// Stand-in for the routing engine's data access (not served by any registry): checks a routing-data
// pack, an OpenStreetMap XML extract.
package ixrelio.mapaccess;

import java.io.File;

public final class PhysicalFile {
    /** Null for a readable extract with at least one way whose nodes are all present, else the reason. */
    public static String checkFileIntegrity(File file) {
        try {
            OsmExtract x = OsmExtract.read(file);
            for (OsmExtract.Way w : x.ways) {
                if (w.refs.size() >= 2 && x.nodes.keySet().containsAll(w.refs)) return null;
            }
            return "道路のデータがありません";
        } catch (Exception e) {
            return "経路データを読めません: " + e.getMessage();
        }
    }
}
