// Stand-in for Railways: com.railwayteam.railways.content.bogey_menu.handler.BogeyMenuHandlerServer, each player's bogey pick.
package com.railwayteam.railways.content.bogey_menu.handler;

import com.simibubi.create.AllBogeyStyles;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.BogeyStyle;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.createmod.catnip.data.Pair;

public final class BogeyMenuHandlerServer {
    private static final Map<UUID, Pair<BogeyStyle, BogeySizes.BogeySize>> PICKS = new ConcurrentHashMap<>();

    private BogeyMenuHandlerServer() {
    }

    /** The player's pick; Create's standard small bogey until they pick one. */
    public static Pair<BogeyStyle, BogeySizes.BogeySize> getStyle(UUID player) {
        return PICKS.getOrDefault(player, Pair.of(AllBogeyStyles.STANDARD, BogeySizes.SMALL));
    }

    public static void addStyle(UUID player, Pair<BogeyStyle, BogeySizes.BogeySize> style) {
        PICKS.put(player, style);
    }
}
