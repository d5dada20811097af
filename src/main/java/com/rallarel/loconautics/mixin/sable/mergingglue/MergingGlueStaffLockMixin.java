/*
 * Wraps merging glue's startControlling. Before the call it copies the partner body's orientation
 * and releases staff locks on both bodies. When both are server sub-levels, it also tells
 * SubLevelMergeWatcher which body goes into which. After the call it writes the saved orientation
 * back onto the partner and logs how far startControlling had turned it. The per-entity field only
 * carries state from the head hook to the tail hook of one call.
 */
package com.rallarel.loconautics.mixin.sable.mergingglue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.spawn.GlueHost;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelMergeWatcher;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = MergingGlueBlockEntity.class, remap = false)
public abstract class MergingGlueStaffLockMixin {

    @Unique private Quaterniond loconautics$partnerOrientation;

    @Inject(method = "startControlling", at = @At("HEAD"))
    private void loconautics$freeStaffLocks(MergingGlueBlockEntity partner, CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        if (!(self.getLevel() instanceof ServerLevel level)) return;
        SubLevel selfSub = Sable.HELPER.getContaining(self);
        SubLevel partnerSub = Sable.HELPER.getContaining(partner);
        loconautics$partnerOrientation = partnerSub == null ? null
                : new Quaterniond(partnerSub.logicalPose().orientation());
        SubLevelMergeWatcher.releaseStaffLock(level, selfSub);
        SubLevelMergeWatcher.releaseStaffLock(level, partnerSub);
        if (selfSub instanceof ServerSubLevel controllerBody
                && partnerSub instanceof ServerSubLevel partnerBody) {
            // GlueHost.secondGoes picks which body goes; beginPull receives that body's ID first
            // and the remaining body's ID second.
            boolean partnerGoes = GlueHost.secondGoes(controllerBody, partnerBody);
            SubLevelMergeWatcher.beginPull(level,
                    (partnerGoes ? partnerBody : controllerBody).getUniqueId(),
                    (partnerGoes ? controllerBody : partnerBody).getUniqueId());
        }
    }

    @Inject(method = "startControlling", at = @At("TAIL"))
    private void loconautics$restorePartnerPose(MergingGlueBlockEntity partner, CallbackInfo ci) {
        Quaterniond saved = loconautics$partnerOrientation;
        // The field is cleared before any early return, so a later call never restores a stale
        // pose.
        loconautics$partnerOrientation = null;
        SubLevel partnerSub = Sable.HELPER.getContaining(partner);
        if (saved == null || partnerSub == null) return;
        Quaterniond written = partnerSub.logicalPose().orientation();
        LoconauticsConstants.LOGGER.info(
                "[gluemerge] partner {} pose turned {} deg by startControlling, restored",
                partnerSub.getUniqueId(),
                String.format("%.2f", Math.toDegrees(new Quaterniond(saved).difference(written, new Quaterniond()).angle())));
        written.set(saved);
    }
}
