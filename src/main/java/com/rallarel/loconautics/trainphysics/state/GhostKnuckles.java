package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.content.knuckle.KnuckleTuning;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.trainphysics.SableTrain;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Locale;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Knuckle handling for a car's sub-level when its couplings are checked
 * against partner cars that are live again.
 */
final class GhostKnuckles {

    private GhostKnuckles() {
    }

    /**
     * Release the couplings of connected knuckles on the sub-level whose
     * partner sits on a live, non-ghost car with its hinge gap near rest.
     */
    static void reengage(SableTrain car, ServerSubLevel plot) {
        // Both knuckles of a pair are released together, so a skipped pair keeps its coupling on
        // both sides.
        for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(plot, KnuckleBlockEntity.class)) {
            // Only knuckles with a known partner.
            if (!knuckle.isConnected() || knuckle.getPartnerLocalPos() == null) {
                continue;
            }
            ServerSubLevel other = SubLevelData.resolve(
                    car.level(), knuckle.getPartnerSubLevelId());
            if (other == null) {
                continue;
            }
            // The partner is looked up at its local position inside the partner's own sub-level.
            BlockEntity be = other.getLevel().getBlockEntity(knuckle.getPartnerLocalPos());
            if (!(be instanceof KnuckleBlockEntity partner)) {
                continue;
            }
            // The partner must belong to a registered car that is not a ghost.
            SableTrain peer = SableTrainRegistry.bySubLevel(other.getUniqueId());
            if (peer == null || peer.isGhost()) {
                continue;
            }
            // Skip when the signed hinge gap is more than 0.75 off its rest of 2.0.
            double gap = knuckle.signedHingeGap(plot, other, partner);
            // Only gaps from 1.25 to 2.75 go ahead. Skipped pairs are logged on every call with no
            // throttle.
            if (Math.abs(gap - KnuckleTuning.REST_LENGTH) > LoconauticsConstants.GHOSTCREATE_HINGE_TOLERANCE_BLOCKS) {
                LoconauticsConstants.TRACE.warn(
                        "{} reengage skipped car={} partner={} signedGap={} rest={}",
                        LoconauticsConstants.GHOSTCREATE_TAG,
                        LogFormat.shortId(car.id()),
                        LogFormat.shortId(other.getUniqueId()),
                        String.format(Locale.ROOT, "%.3f", gap),
                        KnuckleTuning.REST_LENGTH);
                continue;
            }
            knuckle.releaseCoupling();
            partner.releaseCoupling();
        }
    }
}
