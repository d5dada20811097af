// Stand-in for Sable: dev.ryanhcode.sable.api.sublevel.SubLevelTrackingPlugin, extra data a tracking system sends to players each tick.
package dev.ryanhcode.sable.api.sublevel;

import java.util.UUID;

public interface SubLevelTrackingPlugin {
    /** The players who need this plugin's data this tick. */
    Iterable<UUID> neededPlayers();

    void sendTrackingData(int interpolationTick);
}
