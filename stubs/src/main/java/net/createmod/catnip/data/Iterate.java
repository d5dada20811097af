// Stand-in for Catnip: net.createmod.catnip.data.Iterate, shared arrays to loop over.
package net.createmod.catnip.data;

import net.minecraft.core.Direction;

public class Iterate {
    public static final Direction[] directions = Direction.values();
}
