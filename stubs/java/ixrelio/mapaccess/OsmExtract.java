// Stand-in for the routing engine's data access (not served by any registry): reads one
// OpenStreetMap XML extract, its nodes and its ways with their tags.
package ixrelio.mapaccess;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class OsmExtract {
    public static final class Way {
        public final List<Long> refs = new ArrayList<>();
        public final Map<String, String> tags = new HashMap<>();
    }

    /** Node id to {lat, lon}. */
    public final Map<Long, double[]> nodes = new HashMap<>();
    public final List<Way> ways = new ArrayList<>();

    public static OsmExtract read(File file) throws Exception {
        OsmExtract x = new OsmExtract();
        SAXParserFactory.newInstance().newSAXParser().parse(file, new DefaultHandler() {
            private Way way;

            @Override public void startElement(String uri, String local, String name, Attributes a) {
                if (name.equals("node")) x.nodes.put(Long.parseLong(a.getValue("id")), new double[] {
                        Double.parseDouble(a.getValue("lat")), Double.parseDouble(a.getValue("lon"))});
                else if (name.equals("way")) x.ways.add(way = new Way());
                else if (way != null && name.equals("nd")) way.refs.add(Long.parseLong(a.getValue("ref")));
                else if (way != null && name.equals("tag")) way.tags.put(a.getValue("k"), a.getValue("v"));
            }

            @Override public void endElement(String uri, String local, String name) {
                if (name.equals("way")) way = null;
            }
        });
        return x;
    }
}
