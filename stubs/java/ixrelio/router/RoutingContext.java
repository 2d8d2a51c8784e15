// Stand-in for the routing engine (not served by any registry): the settings of one route search.
package ixrelio.router;

import java.util.Map;

public final class RoutingContext {
    /** Path of the profile file: one "highway-value speed-km/h" a line, # starts a comment. */
    public String localFunction;
    public int memoryclass;
    public int turnInstructionMode;
    /** avoid_toll=1 drops toll=yes ways, avoid_motorways=1 drops motorway and motorway_link. */
    public Map<String, String> keyValues;
}
