package com.rallarel.loconautics.mixin.sable.train;

import com.rallarel.loconautics.trainphysics.TrainConsist;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * A handle pulling a car of the consist its player is standing on would drag the player's own
 * train. If the pulled sub-level belongs to the consist the player stands on, drop the joint.
 */
@Mixin(targets = "dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity$HandleConstraint", remap = false)
public abstract class HandleConsistPullMixin {

    @Shadow @Final private UUID playerId;
    @Shadow public abstract void removeJoint();

    /**
     * Runs at HEAD so that cancelling skips the rest of this constraint's physics tick.
     */
    @Inject(method = "physicsTick", at = @At("HEAD"), cancellable = true)
    private void loconautics$noPullOnOwnConsist(ServerSubLevel subLevel, RigidBodyHandle handle, CallbackInfo ci) {
        // Acts only when the sub-level lives in a server level.
        if (!(subLevel.getLevel() instanceof ServerLevel level)) return;
        final Player player = level.getPlayerByUUID(playerId);
        // If there is no such player in this level, the pull is left untouched.
        if (player == null) return;

        if (TrainConsist.standingOnConsistOf(level, player, subLevel.getUniqueId())) {
            // The joint is removed before cancelling, so the pull does not come back on later
            // ticks.
            removeJoint();
            ci.cancel();
        }
    }
}
