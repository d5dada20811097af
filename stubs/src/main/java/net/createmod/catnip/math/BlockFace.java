// Stand-in for Catnip: net.createmod.catnip.math.BlockFace, a block position with one of its faces.
package net.createmod.catnip.math;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace extends Pair<BlockPos, Direction> {
    public BlockFace(BlockPos pos, Direction face) {
        super(pos, face);
    }

    public BlockPos getPos() {
        return getFirst();
    }

    public Direction getFace() {
        return getSecond();
    }
}
