// Stand-in for Create: com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A kinetic source: its speed is the speed it generates, and it heads its own network. */
public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public boolean reActivateSource;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (reActivateSource) {
            updateGeneratedRotation();
            reActivateSource = false;
        }
    }

    /** Hands its rotation on; while it generates a speed it heads a network of its own. */
    @Override
    public void attachKinetics() {
        super.attachKinetics();
        if (level != null && !level.isClientSide)
            setNetwork(getGeneratedSpeed() == 0 ? null : getBlockPos().asLong());
    }

    /** Takes the generated speed as the block's speed, hands it on and bills its own network. */
    public void updateGeneratedRotation() {
        if (level == null || level.isClientSide)
            return;
        attachKinetics();
        if (hasNetwork()) {
            getOrCreateNetwork().updateCapacityFor(this, calculateAddedStressCapacity());
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        }
        sendData();
    }
}
