// Stand-in for Create: com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity.
package com.simibubi.create.content.decoration.steamWhistle;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A whistle sounds on the client while powered, puffing steam from its mouth. */
public class WhistleBlockEntity extends SmartBlockEntity {
    protected WhistleSoundInstance soundInstance;

    public WhistleBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || !level.isClientSide || !getBlockState().hasProperty(WhistleBlock.POWERED))
            return;
        // In this stub being powered is enough to sound the whistle; Create's also needs the
        // attached tank to be a working boiler.
        boolean powered = getBlockState().getValue(WhistleBlock.POWERED);
        tickAudio(getBlockState().getValue(WhistleBlock.SIZE), powered);
    }

    protected void tickAudio(WhistleBlock.WhistleSize size, boolean powered) {
        if (!powered) {
            if (soundInstance != null) {
                soundInstance.fadeOut();
                soundInstance = null;
            }
            return;
        }
        if (soundInstance == null || soundInstance.isStopped()) {
            soundInstance = new WhistleSoundInstance(size, worldPosition);
            Minecraft.getInstance().getSoundManager().play(soundInstance);
        }
        soundInstance.keepAlive();
        level.addParticle(ParticleTypes.CLOUD, worldPosition.getX() + .5, worldPosition.getY() + 1, worldPosition.getZ() + .5,
            0, .1, 0);
    }
}
