/*
 * Gives the rope winch block entity a SteelCableHolder. A SteelCableHolderBehaviour is appended to
 * its behaviours, the attachment point is the block's center, and the holder flags itself as a
 * winch. Its capacity comes from strandCapacity(), which this class does not override.
 */
package com.rallarel.loconautics.mixin.steelcable;

import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a steel cable holder to every rope winch block entity. */
@Mixin(value = RopeWinchBlockEntity.class, remap = false)
public abstract class RopeWinchSteelCableMixin implements SteelCableHolder {

    @Inject(method = "addBehaviours", at = @At("TAIL"))
    private void loconautics$addSteelCableBehaviour(final List<BlockEntityBehaviour> behaviours, final CallbackInfo ci) {
        behaviours.add(new SteelCableHolderBehaviour((RopeWinchBlockEntity)(Object)this, strandCapacity()));
    }

    @Override
    public Vec3 getAttachmentPoint() {
        // Returns the block center; for example, position (10, 64, -4) gives (10.5, 64.5, -3.5).
        return ((RopeWinchBlockEntity)(Object)this).getBlockPos().getCenter();
    }

    @Override
    public boolean isWinch() {
        return true;
    }
}
