// Stand-in for Hullsteel: its fluid hatch block entity, whose server tick hands the hatch to the installed socket integration.
package com.rallarel.hullsteel.hatch;

import com.rallarel.hullsteel.api.HullsteelSocketApi;
import com.rallarel.hullsteel.api.SocketIntegration;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FluidHatchBlockEntity extends BlockEntity {
    public FluidHatchBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    void serverTick() {
        SocketIntegration integration = HullsteelSocketApi.integration();
        if (integration == null) return;
        BlockState state = getBlockState();
        integration.serverTick(this, state.getValue(FluidHatchBlock.FACING), state.getValue(FluidHatchBlock.OPEN),
                state.getValue(FluidHatchBlock.RAISED));
    }
}
