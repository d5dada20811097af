// Stand-in for Railways: a smokestack's block entity, puffing through its emission params while the stack is lit.
package com.railwayteam.railways.content.smokestack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SmokeStackBlockEntity extends BlockEntity {
    /** Ticks between two puffs. */
    private static final int PUFF_INTERVAL = 5;
    private final SmokeEmissionParams params = new SmokeEmissionParams(0.1);

    public SmokeStackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** While lit, one puff every few ticks at the middle of the stack's top. */
    void tick() {
        if (level == null || !getBlockState().getValue(SmokeStackBlock.LIT) || level.getGameTime() % PUFF_INTERVAL != 0) return;
        Vec3 mouth = Vec3.atCenterOf(worldPosition).add(0, 0.5, 0);
        params.makeParticles(level, mouth, false, 1, false, null, true, false);
    }
}
