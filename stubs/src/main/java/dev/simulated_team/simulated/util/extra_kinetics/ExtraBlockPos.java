// Stand-in for Simulated: dev.simulated_team.simulated.util.extra_kinetics.ExtraBlockPos, the position of a second kinetic part in the same block.
package dev.simulated_team.simulated.util.extra_kinetics;

import net.minecraft.core.BlockPos;

/** The same coordinates as the block, but never equal to a plain BlockPos, so it keys its own kinetic node. */
public class ExtraBlockPos extends BlockPos {
    public ExtraBlockPos(BlockPos pos) {
        super(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ExtraBlockPos && super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + 1;
    }
}
