// Stand-in for Create: com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity.
package com.simibubi.create.content.contraptions.actors.psi;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** A portable storage interface: it connects to a passing contraption and keeps the link alive a few ticks. */
public abstract class PortableStorageInterfaceBlockEntity extends SmartBlockEntity {
    public int keepAlive;
    protected int transferTimer;
    protected boolean connecting;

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
        if (transferTimer > 0)
            transferTimer--;
    }

    public boolean isPowered() {
        return getBlockState().hasProperty(BlockStateProperties.POWERED) && getBlockState().getValue(BlockStateProperties.POWERED);
    }

    public void startConnecting() {
        connecting = true;
        transferTimer = 6;
    }

    /** Items or fluid moved through: keep the link a while longer. */
    public void onContentTransferred() {
        transferTimer = 6;
        notifyUpdate();
    }
}
