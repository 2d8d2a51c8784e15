/*
 * Follows one RouteData from successive GPS fixes and turns each fix into an Update with remaining
 * distance, screen text and optional speech. Each update call filters poor fixes, matches the
 * position with Geo.project, advances a progress distance that never moves backwards, checks
 * arrival, then picks the next cue and decides whether to announce it. The fields carry state
 * between calls, so fixes should arrive in time order, with one instance per route.
 */
package jp.lanvara.core;

public final class Navigator {
    public final RouteData route;
    private double progress;
    private int segment;
    private boolean acquired;
    private int spokenCue = -1;
    private int spokenStage = -1;
    private long lastSpeech;
    private int offCount;

    public Navigator(RouteData route) {
        this.route = route;
    }

    public static class Update {
        public double remaining;
        public double crossTrack;
        public boolean arrived;
        public boolean reroute;
        public boolean accurate;
        public String text;
        public String speech;
    }

    public Update update(double y, double x, float accuracy, long now) {
        Update update = new Update();
        // Accuracy of zero or below, or above 40 m, skips matching, keeps the previous progress
        // and clears the off-route count.
        update.accurate = accuracy > 0 && accuracy <= 40;
        update.remaining = route.length() - progress;

        if (!update.accurate) {
            update.text = "GPSの精度が低下しています。安全に確認してください";
            offCount = 0;
            return update;
        }

        int start = 0;
        int end = route.lat.length - 1;

        // Once on the route, only search a window around the last matched segment.
        if (acquired) {
            start = Math.max(0, segment - 15);
            end = segment + 1;
            // The window reaches forward until it covers about 1000 m beyond the current progress,
            // or the last segment.
            while (end < route.lat.length - 1
                    && route.cumulative[end] < progress + 1000) {
                end++;
            }
        }

        Geo.Match match = Geo.project(y, x, route, start, end);
        update.crossTrack = match.distance;

        if (match.distance > 80) {
            offCount++;
            update.text = "経路から離れています · 再探索待ち";
            // A reroute is requested only on the third consecutive far fix, because any accepted
            // or inaccurate fix resets the count.
            update.reroute = offCount >= 3;
            return update;
        }

        offCount = 0;
        acquired = true;
        segment = match.index;
        // Progress is clamped to the route length and can only grow, so a match further back
        // leaves it unchanged.
        progress = Math.max(progress, Math.min(route.length(), match.along));
        update.remaining = route.length() - progress;

        double destinationLat = route.lat[route.lat.length - 1];
        double destinationLon = route.lon[route.lon.length - 1];
        double destinationDistance = Geo.distance(y, x, destinationLat, destinationLon);

        // Arrival needs both less than 35 m left along the route and less than 35 m in a straight
        // line to the last point.
        if (update.remaining < 35 && destinationDistance < 35) {
            update.arrived = true;
            update.text = "目的地付近に到着しました";
            update.speech = update.text;
            return update;
        }

        int cueIndex = 0;

        // Cues already passed by more than 12 m are skipped, and the first one left becomes the
        // next cue.
        while (cueIndex < route.cues.size()
                && route.cumulative[route.cues.get(cueIndex).index] < progress - 12) {
            cueIndex++;
        }

        if (cueIndex == route.cues.size()) {
            update.text = "目的地まで " + Geo.distanceText(update.remaining);
            return update;
        }

        RouteData.Cue cue = route.cues.get(cueIndex);
        double ahead = Math.max(0, route.cumulative[cue.index] - progress);
        update.text = Geo.distanceText(ahead) + " 先 · " + cue.text;

        // Stage 1 starts below 230 m and stage 2 below 45 m. Each stage is spoken at most once per
        // cue, and never within 6500 of the last speech. Example: 187 m ahead gives stage 1, and
        // 18.7 rounds to 19, so 190 m is announced.
        int stage = ahead < 45 ? 2 : ahead < 230 ? 1 : 0;

        if (stage > 0
                && (cueIndex != spokenCue || stage > spokenStage)
                && now - lastSpeech > 6500) {
            update.speech = (stage == 2
                    ? "まもなく、"
                    : "およそ " + Math.round(ahead / 10) * 10 + " メートル先、") + cue.text;
            spokenCue = cueIndex;
            spokenStage = stage;
            lastSpeech = now;
        }

        return update;
    }
}
