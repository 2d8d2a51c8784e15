// Stand-in for the routing engine (not served by any registry): a turn at a junction of the track.
package ixrelio.router;

public final class VoiceHint {
    public int indexInTrack;
    /** 2 left, 3 slight left, 4 sharp left, 5 right, 6 slight right, 7 sharp right, 10 U-turn. */
    public int cmd;

    /** The stand-in knows no roundabouts, so there is never an exit to count. */
    public int getExitNumber() { return 0; }
}
