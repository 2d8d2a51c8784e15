/*
 * Holds one computed route: parallel latitude and longitude arrays, the cumulative distance at
 * each point, cues sorted by point index, the duration in seconds, and the options used to compute
 * it. The constructor derives the distances and normalises the cues, and instruction maps engine
 * command codes to Japanese guidance text.
 */
package jp.lanvara.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class RouteData {
    public static final class Cue {
        public final int index;
        public final String text;

        public Cue(int index, String text) {
            this.index = index;
            this.text = text;
        }
    }

    public final double[] lat;
    public final double[] lon;
    public final double[] cumulative;
    public final List<Cue> cues;
    public final int seconds;
    public final String mode;
    public final boolean avoidToll;
    public final boolean avoidMotorway;

    public RouteData(
            double[] lat, double[] lon, List<Cue> cues, int seconds,
            String mode, boolean avoidToll, boolean avoidMotorway
    ) {
        this.lat = lat;
        this.lon = lon;
        this.seconds = seconds;
        this.mode = mode;
        this.avoidToll = avoidToll;
        this.avoidMotorway = avoidMotorway;
        // cumulative[0] stays 0 and each later entry adds the great-circle length of the previous
        // segment; length() reads the last entry, so at least one point is required.
        cumulative = new double[lat.length];
        for (int i = 1; i < lat.length; i++) {
            cumulative[i] = cumulative[i - 1] + Geo.distance(
                    lat[i - 1], lon[i - 1], lat[i], lon[i]);
        }
        this.cues = new ArrayList<>(cues);
        // Cues that point outside the arrays are dropped, and the rest are sorted so the guides'
        // forward scan meets them in route order.
        this.cues.removeIf(cue -> cue.index < 0 || cue.index >= lat.length);
        this.cues.sort(Comparator.comparingInt(cue -> cue.index));
    }

    public double length() {
        return cumulative[cumulative.length - 1];
    }

    /**
     * Unknown codes get a generic follow-the-route text; roundabout codes 13 and 14 use the
     * absolute exit number, so an exit of -2 reads as 2.
     */
    public static String instruction(int command, int exit) {
        return switch (command) {
            case 1 -> "道なりに進みます";
            case 2 -> "左折します";
            case 3 -> "斜め左へ進みます";
            case 4 -> "大きく左へ曲がります";
            case 5 -> "右折します";
            case 6 -> "斜め右へ進みます";
            case 7 -> "大きく右へ曲がります";
            case 8 -> "左方向へ進みます";
            case 9 -> "右方向へ進みます";
            case 10, 11, 15 -> "周囲の規制を確認して転回します";
            case 13, 14 -> "環状交差点の "
                    + Math.abs(exit) + " 番目の出口へ進みます";
            case 17 -> "左側の出口へ進みます";
            case 18 -> "右側の出口へ進みます";
            case 100 -> "目的地です";
            default -> "表示された経路に沿って進みます";
        };
    }
}
