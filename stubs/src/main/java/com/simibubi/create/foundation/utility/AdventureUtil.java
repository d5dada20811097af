// Stand-in for Create: com.simibubi.create.foundation.utility.AdventureUtil.
package com.simibubi.create.foundation.utility;

import net.minecraft.world.entity.player.Player;

public class AdventureUtil {
    /** A player who may not build (adventure mode) and is not a spectator. */
    public static boolean isAdventure(Player player) {
        return player != null && !player.mayBuild() && !player.isSpectator();
    }
}
