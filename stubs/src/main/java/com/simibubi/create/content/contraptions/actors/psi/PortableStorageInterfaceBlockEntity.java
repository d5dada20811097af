// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * A portable storage interface: it connects to a passing contraption, reaching out over the distance
 * between them, and keeps the link alive a few ticks after the last transfer.
 */
public abstract class PortableStorageInterfaceBlockEntity extends SmartBlockEntity {
    public int keepAlive;
    protected int transferTimer;
    protected boolean connecting;
    protected float distance;
    protected LerpedFloat connectionAnimation = LerpedFloat.linear().startWithValue(0);

    public PortableStorageInterfaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (keepAlive > 0)
            keepAlive--;
        boolean wasTransferring = transferTimer > 0;
        if (transferTimer > 0)
            transferTimer--;
        if (wasTransferring && transferTimer == 0 && level != null && !level.isClientSide)
            stopTransferring();
        connectionAnimation.chase(transferTimer > 0 ? 1 : 0, .25, LerpedFloat.Chaser.LINEAR);
        connectionAnimation.tickChaser();
    }

    public boolean isPowered() {
        return getBlockState().hasProperty(BlockStateProperties.POWERED) && getBlockState().getValue(BlockStateProperties.POWERED);
    }

    public void startConnecting() {
        connecting = true;
        transferTimer = 6;
    }

    /** The link ended: the interface retracts. */
    public void stopTransferring() {
        connecting = false;
        distance = 0;
        notifyUpdate();
    }

    /** Items or fluid moved through: keep the link a while longer. */
    public void onContentTransferred() {
        transferTimer = 6;
        notifyUpdate();
    }

    /** How far the interface reaches out: half the gap, eased in by the connection animation. */
    public float getExtensionDistance(float partialTicks) {
        return (float) (Math.pow(connectionAnimation.getValue(partialTicks), 2) * distance / 2);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("Timer", transferTimer);
        tag.putFloat("Distance", distance);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        transferTimer = tag.getInt("Timer");
        distance = tag.getFloat("Distance");
    }
}
