/*
 * Wraps one route request (the activity, start and end coordinates, travel mode, toll and motorway
 * avoidance flags, and a dialog) so it can be handed to anything that runs a Runnable; run
 * forwards every captured value unchanged to the activity's computeRoute.
 */
package jp.lanvara.offline;

import android.app.AlertDialog;

public final class CalculateRouteRunnable implements Runnable {
    public final MainActivity activity;
    public final double fromLat;
    public final double fromLon;
    public final double toLat;
    public final double toLon;
    public final String mode;
    public final boolean avoidToll;
    public final boolean avoidMotorway;
    public final AlertDialog dialog;

    public CalculateRouteRunnable(
            MainActivity activity,
            double fromLat,
            double fromLon,
            double toLat,
            double toLon,
            String mode,
            boolean avoidToll,
            boolean avoidMotorway,
            AlertDialog dialog) {
        this.activity = activity;
        this.fromLat = fromLat;
        this.fromLon = fromLon;
        this.toLat = toLat;
        this.toLon = toLon;
        this.mode = mode;
        this.avoidToll = avoidToll;
        this.avoidMotorway = avoidMotorway;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // The fields are final and only set in the constructor, so the call sees exactly the
        // values captured at construction, whichever thread runs it.
        activity.computeRoute(fromLat, fromLon, toLat, toLon, mode, avoidToll, avoidMotorway, dialog);
    }
}
