package com.rallarel.loconautics.mixin.sable.mergingglue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.spawn.GlueHost;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Once the glue's pull has run, hands a piece glued to a train body over to that train instead of
 * letting the glue merge the two sub-levels itself.
 *
 * <p>Glue between two bodies that are not trains is left to the glue's own tick.
 */
@Mixin(value = MergingGlueBlockEntity.class, remap = false)
public abstract class MergingGlueTrainHostMixin {

    @Shadow private int ageTicks;
    @Shadow private boolean isController;
    @Shadow private Rotation endRotation;
    @Shadow private BlockPos partnerPosition;

    /** After the pull, break the glue and disassemble the piece onto the train's side. */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void loconautics$pieceGoesIntoTrain(CallbackInfo ci) {
        // Past 12 ticks the ten-tick ease has already clamped to 1, so the piece has finished its
        // glide.
        if (!isController || ageTicks <= 12 || partnerPosition == null)
            return;
        MergingGlueBlockEntity self = (MergingGlueBlockEntity) (Object) this;
        if (!(self.getLevel() instanceof ServerLevel level))
            return;
        MergingGlueBlockEntity partnerGlue = self.getPartnerGlue();
        if (partnerGlue == null)
            return;
        ServerSubLevel own = Sable.HELPER.getContaining(self) instanceof ServerSubLevel ownLevel ? ownLevel : null;
        // The partner side is found by its block position, not by the partner glue's own
        // containing sub-level.
        ServerSubLevel other = Sable.HELPER.getContaining(level, partnerPosition) instanceof ServerSubLevel otherLevel
                ? otherLevel : null;
        if (own == null || other == null)
            return;

        ServerSubLevel train = GlueHost.trainOf(own, other);
        if (train == null)
            return;
        // Cancelling skips the glue's own tick, so it does not merge the two sub-levels itself.
        ci.cancel();

        // the glide is over: let the two bodies collide again
        SubLevelContacts.enable(own.getUniqueId(), other.getUniqueId());
        LoconauticsConstants.LOGGER.info("[gluemerge] piece {} goes into train body {}",
                (train == own ? other : own).getUniqueId(), train.getUniqueId());
        ((MergingGlueAccessor) self).loconautics$breakGlue();

        // endRotation is on the controller's side; when the train owns the controller, the partner
        // glue disassembles with the rotation passed through GlueHost.inverse.
        if (train == own)
            ((MergingGlueAccessor) partnerGlue).loconautics$disassembleToPartner(GlueHost.inverse(endRotation));
        else
            ((MergingGlueAccessor) self).loconautics$disassembleToPartner(endRotation);
    }
}
