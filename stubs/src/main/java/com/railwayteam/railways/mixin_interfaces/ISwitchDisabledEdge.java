// Stand-in for Railways: com.railwayteam.railways.mixin_interfaces.ISwitchDisabledEdge, a track edge a switch has closed.
package com.railwayteam.railways.mixin_interfaces;

import com.simibubi.create.content.trains.graph.TrackEdge;

public interface ISwitchDisabledEdge {
    /** Whether a switch has closed this leg. */
    boolean isSwitchDisabled();

    /** Whether the edge is a closed leg of a switch; an edge no switch touches is open. */
    static boolean isDisabled(TrackEdge edge) {
        return edge instanceof ISwitchDisabledEdge switched && switched.isSwitchDisabled();
    }
}
