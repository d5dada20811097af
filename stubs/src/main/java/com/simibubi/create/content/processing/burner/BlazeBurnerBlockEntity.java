// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity.
package com.simibubi.create.content.processing.burner;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A blaze burner; a blaze with a hat conducts a train. On the client the blaze looks up at a block above it. */
public class BlazeBurnerBlockEntity extends SmartBlockEntity {
    public boolean hat;
    protected LerpedFloat headAngle = LerpedFloat.angular();
    public LerpedFloat headAnimation = LerpedFloat.linear();

    public BlazeBurnerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level != null && level.isClientSide)
            tickAnimation();
    }

    protected void tickAnimation() {
        headAnimation.chase(isValidBlockAbove() ? 1 : 0, .25, LerpedFloat.Chaser.EXP);
        headAnimation.tickChaser();
        headAngle.tickChaser();
    }

    /**
     * Any block that is not air counts here. Create's burner only accepts particular blocks above,
     * such as a basin.
     */
    public boolean isValidBlockAbove() {
        return level != null && !level.getBlockState(worldPosition.above()).isAir();
    }

    public BlazeBurnerBlock.HeatLevel getHeatLevelForRender() {
        return getHeatLevelFromBlock();
    }

    public BlazeBurnerBlock.HeatLevel getHeatLevelFromBlock() {
        return BlazeBurnerBlock.getHeatLevelOf(getBlockState());
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Only the hat is saved here. Create's burner also saves its fuel and remaining burn time.
        if (hat)
            tag.putBoolean("TrainHat", true);
        super.write(tag, registries, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        hat = tag.getBoolean("TrainHat");
        super.read(tag, registries, clientPacket);
    }
}
