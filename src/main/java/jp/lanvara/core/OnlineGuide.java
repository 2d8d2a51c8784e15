/*
 * Guides a traveller along a route from GPS fixes. Each update validates the fix, matches it to a
 * search window around the last matched segment, advances monotonic progress, detects arrival, and
 * then picks the next cue and whether to speak it. Stale or future-dated fixes are rejected, a
 * backward jump counts as off route, and only fixes with new timestamps count towards a reroute.
 * The returned Update also exposes progress, the current cue index and its distance ahead, with -1
 * meaning no cue.
 */
package jp.lanvara.core;

public final class OnlineGuide {
    public static final class Update {
        public String text = "";
        public String speech;
        public double remaining;
        public double progress;
        public double crossTrack;
        public double ahead = -1;
        public int cue = -1;
        public boolean reroute;
        public boolean arrived;
        public boolean accurate;
    }

    public final RouteData route;
    private double progress;
    private int segment;
    private boolean acquired;
    private int off;
    private int stage;
    private int spoken = -1;
    /**
     * Starting far in the past lets the first cue be spoken at once; halving Long.MIN_VALUE keeps
     * now - spokenAt from overflowing.
     */
    private long spokenAt = Long.MIN_VALUE / 2;
    private long lastStamp = -1;

    public OnlineGuide(RouteData route) {
        // A route needs at least two points and a finite positive length, so the first projection
        // always has a segment to test.
        if (route.lat.length < 2
                || !Double.isFinite(route.length())
                || route.length() <= 0) {
            throw new IllegalArgumentException("Invalid route");
        }
        this.route = route;
    }

    public Update update(
            double y, double x, double accuracy, long stamp, long now) {
        Update update = new Update();
        update.remaining = route.length() - progress;
        update.progress = progress;

        // Rejected: non-finite values, latitude beyond 85 degrees, accuracy over 50 m, and a stamp
        // more than 15_000 behind or 10_000 ahead of now. Each rejection resets the off-route
        // count and leaves accurate false.
        if (!Double.isFinite(y) || !Double.isFinite(x)
                || !Double.isFinite(accuracy)
                || Math.abs(y) > 85
                || Math.abs(x) > 180
                || accuracy < 0
                || accuracy > 50
                || now - stamp > 15_000
                || stamp - now > 10_000) {
            off = 0;
            update.text = "GPSを確認中 · 案内を一時停止";
            return update;
        }

        update.accurate = true;
        // Repeated fixes with the same timestamp don't count towards a reroute.
        boolean fresh = stamp != lastStamp;
        lastStamp = stamp;
        int start = 0;
        int end = route.lat.length - 1;
        if (acquired) {
            start = Math.max(0, segment - 15);
            end = segment + 1;
            while (end < route.lat.length - 1
                    && route.cumulative[end] < progress + 1200) {
                end++;
            }
        }

        Geo.Match match = Geo.project(y, x, route, start, end);
        update.crossTrack = match.distance;
        // Once acquired, a match more than 90 m behind progress is also treated as off route
        // rather than being accepted.
        if (match.distance > 80
                || (acquired && match.along < progress - 90)) {
            if (fresh) {
                off++;
            }
            update.reroute = off >= 3;
            update.text = "経路から離れています · 再探索待ち";
            return update;
        }

        off = 0;
        acquired = true;
        segment = match.index;
        // Progress only grows; remaining is floored at zero in case the match lies at the very
        // end.
        progress = Math.max(progress, match.along);
        update.progress = progress;
        update.remaining = Math.max(0, route.length() - progress);

        double destinationY = route.lat[route.lat.length - 1];
        double destinationX = route.lon[route.lon.length - 1];
        // Arrival needs less than 30 m left along the route and less than 40 m in a straight line
        // to the last point.
        if (update.remaining < 30
                && Geo.distance(y, x, destinationY, destinationX) < 40) {
            update.arrived = true;
            update.text = "案内終点付近に到着しました";
            update.speech =
                    "案内終点付近です。周囲を確認してください。";
            return update;
        }

        int cueIndex = 0;
        while (cueIndex < route.cues.size()
                && route.cumulative[route.cues.get(cueIndex).index]
                < progress - 12) {
            cueIndex++;
        }
        if (cueIndex >= route.cues.size()) {
            update.text = "目的地まで " + Geo.distanceText(update.remaining);
            return update;
        }

        RouteData.Cue cue = route.cues.get(cueIndex);
        update.cue = cueIndex;
        update.ahead = Math.max(0, route.cumulative[cue.index] - progress);
        update.text = cue.text;

        // Stage 1 starts below 230 m and stage 2 below 45 m. A cue is spoken again only when the
        // cue changes or the stage rises, and at least 6_500 must pass between announcements.
        // Example: ahead 44 gives stage 2, so "まもなく、" is prefixed to the cue text.
        int next = update.ahead < 45 ? 2 : update.ahead < 230 ? 1 : 0;
        if (next > 0 && (cueIndex != spoken || next > stage)
                && now - spokenAt > 6_500) {
            update.speech = (next == 2
                    ? "まもなく、"
                    : "およそ " + Math.round(update.ahead / 10) * 10
                    + " メートル先、") + cue.text;
            spoken = cueIndex;
            stage = next;
            spokenAt = now;
        }
        return update;
    }
}
