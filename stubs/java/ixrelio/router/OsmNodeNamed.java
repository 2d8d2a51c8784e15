// Stand-in for the routing engine (not served by any registry): a waypoint or a track point, in
// microdegrees offset by 90 and 180.
package ixrelio.router;

public final class OsmNodeNamed {
    public int ilat;
    public int ilon;
    public String name;

    public int getILat() { return ilat; }
    public int getILon() { return ilon; }
}
