// Stand-in for Create: com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock.
package com.simibubi.create.content.kinetics.simpleRelays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ShaftBlock extends AbstractSimpleShaftBlock {
    public ShaftBlock(Properties properties) {
        super(properties);
    }

    /** The shaft state to place at pos; with no engines here a shaft stays a plain shaft. */
    public static BlockState pickCorrectShaftType(BlockState stateForPlacement, Level level, BlockPos pos) {
        // Always returned unchanged, unlike Create, which gives a powered shaft next to a steam
        // engine.
        return stateForPlacement;
    }
}
