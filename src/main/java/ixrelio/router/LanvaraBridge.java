/*
 * Turns a track's voice hints into int triples of track index, command and exit number, in list
 * order, giving an empty list when the track has no hints.
 */
package ixrelio.router;

import java.util.ArrayList;
import java.util.List;

public final class LanvaraBridge {
    public static List<int[]> hints(OsmTrack track) {
        List<int[]> result = new ArrayList<>();
        if (track.voiceHints != null) {
            for (VoiceHint h : track.voiceHints.list) {
                result.add(new int[] { h.indexInTrack, h.cmd, h.getExitNumber() });
            }
        }
        return result;
    }
}
