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

    /** Takes the generated speed as the block's speed and joins or leaves its own network. */
    public void updateGeneratedRotation() {
        float speed = getGeneratedSpeed();
        float prev = this.speed;
        if (level == null || level.isClientSide)
            return;
        this.speed = speed;
        if (speed == 0) {
            detachKinetics();
        } else {
            source = null;
            attachKinetics();
            getOrCreateNetwork().updateCapacityFor(this, calculateAddedStressCapacity());
            getOrCreateNetwork().updateStressFor(this, calculateStressApplied());
        }
        if (prev != speed)
            onSpeedChanged(prev);
        sendData();
    }
}
