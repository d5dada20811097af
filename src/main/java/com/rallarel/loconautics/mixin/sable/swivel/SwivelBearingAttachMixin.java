package com.rallarel.loconautics.mixin.sable.swivel;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.constraint.RotaryConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two things for swivel-coupled trains.
 *
 * <p>First, this brings the two coupler anchors to one world point before the constraint is built.
 *
 * <p>Second, this disables contacts on the constraint between the cars it has just joined.
 *
 * <p>Both act only on a bogey-to-bogey swivel bearing.
 */
@Mixin(value = SwivelBearingBlockEntity.class, remap = false)
public abstract class SwivelBearingAttachMixin {

    /** Bring both coupler anchors to the same world point. */
    @Inject(method = "attachConstraints", at = @At("HEAD"), remap = false)
    private void loconautics$matchPivotInWorld(ServerSubLevel plateSubLevel, Vector3d attachPos, CallbackInfo ci) {
        // The cast through Object is needed because the compiler doesn't know this mixin becomes a
        // SwivelBearingBlockEntity at runtime.
        final SwivelBearingBlockEntity self = (SwivelBearingBlockEntity)(Object)this;
        final SubLevel own = Sable.HELPER.getContaining(self);
        // Gate: this also covers the bearing not being inside any sub-level.
        if (!loconautics$bothTrainCars(own, plateSubLevel)) return;

        // The anchor is the centre of the block in front of the bearing, in its own sub-level's
        // coordinates. For example, a bearing at (0,0,0) facing east gives (1.5,0.5,0.5).
        final Vec3 anchor = self.getBlockPos()
                .relative(self.getBlockState().getValue(SwivelBearingBlock.FACING))
                .getCenter();
        final Vec3 world = own.logicalPose().transformPosition(anchor);

        // Mapping the world point back through the plate's pose makes both anchors land on the
        // same world point.
        final Vec3 inPlate = plateSubLevel.logicalPose().transformPositionInverse(world);
        final Vec3 current = new Vec3(attachPos.x(), attachPos.y(), attachPos.z());

        inPlate.distanceTo(current);

        // This rewrites attachPos in place at HEAD, so the original method builds the constraint
        // from the matched point.
        attachPos.set(inPlate.x(), inPlate.y(), inPlate.z());
    }

    /** Do not let the two cars this coupler has just joined collide through its constraint. */
    @Inject(method = "attachConstraints", at = @At("TAIL"), remap = false)
    private void loconautics$carsDoNotCollide(ServerSubLevel plateSubLevel, Vector3d attachPos, CallbackInfo ci) {
        final SwivelBearingBlockEntity self = (SwivelBearingBlockEntity)(Object)this;

        // Same gate as at HEAD. TAIL runs after the constraint has been built.
        if (!loconautics$bothTrainCars(Sable.HELPER.getContaining(self), plateSubLevel)) return;

        final RotaryConstraintHandle handle = ((SwivelBearingAccessor) self).loconautics$getHandle();
        // There may be no handle, or it may already be invalid, if no constraint was created.
        if (handle != null && handle.isValid()) handle.setContactsEnabled(false);
    }

    /** Two different sub-levels that both carry a bogey. */
    private static boolean loconautics$bothTrainCars(SubLevel own, ServerSubLevel plateSubLevel) {
        // The bearing and the plate must be two different sub-levels, and each must hold a bogey
        // block. This is a reference comparison.
        return plateSubLevel != null && own != null && own != plateSubLevel
                && SubLevelBlocks.hasBlock(own, AbstractBogeyBlock.class)
                && SubLevelBlocks.hasBlock(plateSubLevel, AbstractBogeyBlock.class);
    }
}
