// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlock, a kinetic block that reels a rope.
package dev.simulated_team.simulated.content.blocks.rope.rope_winch;

import com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock;
import com.simibubi.create.foundation.block.IBE;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class RopeWinchBlock extends DirectionalAxisKineticBlock implements IBE<RopeWinchBlockEntity> {
    public RopeWinchBlock(Properties properties) {
        super(properties);
    }

    @Override
    public Class<RopeWinchBlockEntity> getBlockEntityClass() {
        return RopeWinchBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends RopeWinchBlockEntity> getBlockEntityType() {
        return SimBlockEntityTypes.ROPE_WINCH.get();
    }
}
