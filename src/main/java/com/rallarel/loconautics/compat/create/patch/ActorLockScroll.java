package com.rallarel.loconautics.compat.create.patch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Scroll-controlled redstone lock for a world actor, choosing one of the {@link ActorLockMode}s.
 *
 * <p>The value box uses {@link NoHitSlot}, which has no offset and never registers a hit.
 */
public class ActorLockScroll extends ScrollValueBehaviour {

    public ActorLockScroll(SmartBlockEntity be) {
        super(Component.translatable("loconautics.actor_lock.label"), be, NoHitSlot.INSTANCE);
        // The scroll value is an ActorLockMode ordinal, and the range spans every constant.
        // Reordering or inserting constants changes what stored values mean.
        between(0, ActorLockMode.values().length - 1);
    }

    public ActorLockMode getMode() {
        // Relies on the value staying within the range set by between().
        return ActorLockMode.values()[getValue()];
    }

    /** A value box with no local offset that never reports a hit. */
    private static final class NoHitSlot extends ValueBoxTransform {
        static final NoHitSlot INSTANCE = new NoHitSlot();

        @Override
        public Vec3 getLocalOffset(LevelAccessor level, BlockPos pos, BlockState state) {
            // No offset, and together with testHit always false, the box can never be targeted by
            // a player.
            return null;
        }

        @Override
        public void rotate(LevelAccessor level, BlockPos pos, BlockState state, PoseStack ms) {}

        @Override
        public boolean testHit(LevelAccessor level, BlockPos pos, BlockState state, Vec3 localHit) {
            return false;
        }
    }
}
