// Stand-in for Create: com.simibubi.create.foundation.utility.IInteractionChecker.
package com.simibubi.create.foundation.utility;

import net.minecraft.world.entity.player.Player;

/** Something a menu belongs to that says whether a player may still use it. */
public interface IInteractionChecker {
    boolean canPlayerUse(Player player);
}
