/*
 * Guards and repairs the joint that a sticker block entity applies between two physics bodies. Two
 * HEAD injections run on sable$applyConstraint. One cancels the call while either body is removed
 * or out of the physics pipeline, or while two train bodies have not settled. The other rebuilds
 * the joint orientation, and for trains the second attach point, from the bodies' current poses.
 * Both work on the shadowed constraint fields. The class also reports the partner sub level's UUID
 * for the extension interface.
 */
package com.rallarel.loconautics.mixin.compat.create;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.compat.create.CreateStickerExtension;
import com.rallarel.loconautics.trainphysics.drive.WeldedBodies;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.contraptions.chassis.StickerBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StickerBlockEntity.class, remap = false, priority = 1100)
public abstract class CreateStickerMixin extends SmartBlockEntity implements CreateStickerExtension {

    private CreateStickerMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Shadow
    private BlockPos sable$attachedPos;

    @Shadow
    private Quaterniond sable$constraintOrientation;

    @Shadow
    private Vector3d sable$constraintPos1;

    @Shadow
    private Vector3d sable$constraintPos2;

    /**
     * Set after the first warning and cleared once both bodies check out, so a body that stays
     * broken logs once rather than on every call.
     */
    @Unique
    private boolean loconautics$guardLogged;

    // how many ticks a weld between two train bodies waits for the pair to settle
    @Unique
    private static final int SETTLE_WAIT_TICKS = 40;

    // how long this joint has been waiting for the pair to settle
    @Unique
    private int loconautics$settleWait;

    @Inject(
            method = "sable$applyConstraint",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void loconautics$guardBodies(ServerSubLevel thisSubLevel, ServerSubLevel otherSubLevel, CallbackInfo ci) {
        // A null sub level counts as no problem, so a joint to the world passes this check; when
        // both bodies are bad, the first body's reason is reported.
        String dead = loconautics$bodyProblem(thisSubLevel);
        if (dead == null) dead = loconautics$bodyProblem(otherSubLevel);
        if (dead == null) {
            // healthy again re arm the warn for the next underlying cause
            this.loconautics$guardLogged = false;
            // two train bodies wait until WeldedBodies reports the pair settled
            if (loconautics$isTrain(thisSubLevel) && loconautics$isTrain(otherSubLevel)
                    && !WeldedBodies.pairSettled(thisSubLevel.getUniqueId(), otherSubLevel.getUniqueId())) {
                // Post-increment: the counter goes 0 to 39 while cancelling, so the weld is held
                // for 40 calls; on the 41st the counter reads 40, the check fails and control
                // falls through to the reset, letting the constraint apply.
                if (this.loconautics$settleWait++ < SETTLE_WAIT_TICKS) {
                    // hold this weld a few ticks then let it through even if it never settles
                    ci.cancel();
                    return;
                }
            }
            // Reset on every call that lets the joint through, so a later unsettled pair gets the
            // full wait again.
            this.loconautics$settleWait = 0;
            return;
        }
        // The joint is skipped for this call only and is attempted again the next time
        // applyConstraint runs.
        ci.cancel();
        if (!this.loconautics$guardLogged) {
            this.loconautics$guardLogged = true;
            LoconauticsConstants.LOGGER.warn(
                    "[stickerguard] skipped joint at {}, {}, retrying next tick",
                    this.getBlockPos(),
                    dead
            );
        }
    }

    @Unique
    private static @Nullable String loconautics$bodyProblem(@Nullable ServerSubLevel sub) {
        // Returns a readable reason, or null when the body is absent or usable; the caller treats
        // null as healthy.
        if (sub == null) return null;
        if (sub.isRemoved()) return "body " + sub.getUniqueId() + " is removed";
        RigidBodyHandle body = RigidBodyHandle.of(sub);
        if (body == null || !body.isValid()) {
            return "body " + sub.getUniqueId() + " is not in the physics pipeline";
        }
        return null;
    }

    @Inject(
            method = "sable$applyConstraint",
            at = @At("HEAD"),
            remap = false
    )
    private void loconautics$repairNanFrame(ServerSubLevel thisSubLevel, ServerSubLevel otherSubLevel, CallbackInfo ci) {
        // rebuild the joint frame when it is not finite, and always when a train body is involved
        boolean sane = this.sable$constraintOrientation != null && this.sable$constraintOrientation.isFinite();
        boolean train = loconautics$isTrain(thisSubLevel) || loconautics$isTrain(otherSubLevel);
        // Leaves the frame untouched only when it is finite and neither body is a train.
        if (sane && !train) return;

        Quaterniond frame1;
        Quaterniond frame2;
        // A null side stands for the world and gets an identity orientation.
        if (thisSubLevel == null) {
            frame1 = new Quaterniond();
        } else {
            frame1 = new Quaterniond(thisSubLevel.logicalPose().orientation());
        }
        if (otherSubLevel == null) {
            frame2 = new Quaterniond();
        } else {
            frame2 = new Quaterniond(otherSubLevel.logicalPose().orientation());
        }
        // Relative rotation from body one to body two, using the conjugate as the inverse of a
        // unit quaternion, with normalize removing drift. Two bodies both at identity give
        // identity; body two yawed 90 degrees from body one gives a 90 degree yaw.
        Quaterniond current = new Quaterniond(frame1).conjugate().mul(frame2).normalize();
        if (!sane) {
            LoconauticsConstants.LOGGER.warn(
                    "[sticker] sable built a non finite joint frame between {} and {}, repaired to {}",
                    thisSubLevel == null ? "world" : thisSubLevel.getUniqueId(),
                    otherSubLevel == null ? "world" : otherSubLevel.getUniqueId(),
                    current
            );
        }
        this.sable$constraintOrientation = current;
        // on a train the second attach point is recomputed from the first one through the real poses
        if (train && thisSubLevel != null && otherSubLevel != null && this.sable$constraintPos1 != null) {
            // Pos1 is mapped from body one's local space to world space, then into body two's
            // local space, so both attach points coincide in the world at the current poses.
            Vector3d world = thisSubLevel.logicalPose()
                    .transformPosition(new Vector3d(this.sable$constraintPos1), new Vector3d());
            this.sable$constraintPos2 = otherSubLevel.logicalPose()
                    .transformPositionInverse(world, new Vector3d());
        }
    }

    @Unique
    private static boolean loconautics$isTrain(@Nullable ServerSubLevel sub) {
        // A sub level counts as a train when the train registry has an entry for its UUID.
        return sub != null && SableTrainRegistry.bySubLevel(sub.getUniqueId()) != null;
    }

    @Override
    @Unique
    public @Nullable UUID loconautics$getPartnerSubLevelId() {
        // Null when nothing is attached, when not on a server level, or when the helper finds no
        // sub level containing the attached position.
        if (this.sable$attachedPos == null) return null;
        Level currentLevel = this.level;
        if (currentLevel instanceof ServerLevel serverLevel) {
            ServerSubLevel other = (ServerSubLevel) Sable.HELPER.getContaining(serverLevel, this.sable$attachedPos);
            return other != null ? other.getUniqueId() : null;
        }
        return null;
    }
}
