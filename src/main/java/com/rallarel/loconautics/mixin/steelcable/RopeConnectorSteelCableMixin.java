/*
 * Makes the rope connector block entity a SteelCableHolder. After the target registers its own
 * behaviours, a SteelCableHolderBehaviour built from this entity and its strand capacity is
 * appended. The holder takes its attachment point from the connector's own method and accepts
 * fluid links.
 */
package com.rallarel.loconautics.mixin.steelcable;

import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a steel cable holder to the rope connector. */
@Mixin(value = RopeConnectorBlockEntity.class, remap = false)
public abstract class RopeConnectorSteelCableMixin implements SteelCableHolder {

    /**
     * The TAIL injection appends after the target's own behaviours, so the list already holds
     * them.
     */
    @Inject(method = "addBehaviours", at = @At("TAIL"))
    private void loconautics$addSteelCableBehaviour(final List<BlockEntityBehaviour> behaviours, final CallbackInfo ci) {
        behaviours.add(new SteelCableHolderBehaviour((RopeConnectorBlockEntity)(Object)this, strandCapacity()));
    }

    @Override
    public Vec3 getAttachmentPoint() {
        final RopeConnectorBlockEntity self = (RopeConnectorBlockEntity)(Object)this;
        // Delegates to the connector's method with its current position and state, so the point
        // follows whatever that method derives from them.
        return self.getAttachmentPoint(self.getBlockPos(), self.getBlockState());
    }

    @Override
    public int strandCapacity() {
        // The same value is passed to the behaviour when it is built, so changing it here changes
        // both.
        return 4;
    }

    @Override
    public boolean acceptsFluidLinks() {
        return true;
    }
}
