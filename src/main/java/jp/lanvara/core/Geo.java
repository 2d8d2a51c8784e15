/*
 * Geometry behind route following: a great-circle distance between latitude/longitude points, a
 * projection of a position onto a route polyline that yields the matched segment, distance along
 * the route and offset from it, and a display string for distances. Every member is static and
 * holds no state.
 */
package jp.lanvara.core;

import java.util.Locale;

public final class Geo {
    /**
     * Haversine distance in metres, with y as latitude and x as longitude in degrees; 1 - h is
     * floored at zero so rounding never passes a negative value to sqrt.
     */
    public static double distance(double y1, double x1, double y2, double x2) {
        double dy = Math.toRadians(y2 - y1), dx = Math.toRadians(x2 - x1);
        double h = Math.sin(dy / 2) * Math.sin(dy / 2)
                + Math.cos(Math.toRadians(y1)) * Math.cos(Math.toRadians(y2))
                * Math.sin(dx / 2) * Math.sin(dx / 2);
        return 6371008.8 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
    }

    public static final class Match {
        public final int index;
        public final double along;
        public final double distance;

        public Match(int index, double along, double distance) {
            this.index = index;
            this.along = along;
            this.distance = distance;
        }
    }

    // Nearest point on the polyline segments [start, end), using a local flat
    // projection in metres centred on the query point.
    public static Match project(
            double y, double x, RouteData route, int start, int end) {
        double best = Double.MAX_VALUE, along = 0;
        int index = 0;
        // Degree differences become approximate metres, with longitude scaled by the cosine of the
        // query latitude, so each segment is treated as a flat line near the fix.
        double kx = Math.cos(Math.toRadians(y)) * 111320;
        double ky = 111195;

        // If the clipped range holds no segment, the result keeps index 0, along 0 and distance
        // Double.MAX_VALUE, which the callers' 80 m checks treat as off route.
        for (int i = Math.max(0, start); i < Math.min(route.lat.length - 1, end); i++) {
            double dx0 = (route.lon[i] - x) * kx;
            double dy0 = (route.lat[i] - y) * ky;
            double dx1 = (route.lon[i + 1] - x) * kx;
            double dy1 = (route.lat[i + 1] - y) * ky;
            double vx = dx1 - dx0;
            double vy = dy1 - dy0;
            double lengthSquared = vx * vx + vy * vy;
            double t = lengthSquared == 0 ? 0
                    : Math.max(0, Math.min(1, -(dx0 * vx + dy0 * vy) / lengthSquared));
            double distance = Math.hypot(dx0 + t * vx, dy0 + t * vy);

            if (distance < best) {
                best = distance;
                index = i;
                along = route.cumulative[i]
                        + (route.cumulative[i + 1] - route.cumulative[i]) * t;
            }
        }
        return new Match(index, along, best);
    }

    /**
     * Example: 1234 gives "1.2 km", while 999.6 gives "1000 m" because the km branch is chosen
     * before rounding.
     */
    public static String distanceText(double meters) {
        return meters >= 1000
                ? String.format(Locale.JAPAN, "%.1f km", meters / 1000)
                : Math.round(meters) + " m";
    }
}
