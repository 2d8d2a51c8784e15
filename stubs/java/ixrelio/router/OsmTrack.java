// Stand-in for the routing engine (not served by any registry): the route it found.
package ixrelio.router;

import java.util.ArrayList;
import java.util.List;

public final class OsmTrack {
    public static final class Hints { public final List<VoiceHint> list = new ArrayList<>(); }

    public final List<OsmNodeNamed> nodes = new ArrayList<>();
    public final Hints voiceHints = new Hints();
    int seconds;

    public int getTotalSeconds() { return seconds; }
}
