/*
 * Lets a track item be placed on a block whose space overlaps only Sable trains or ghost wheel
 * bodies. The check runs at the head of canPlace and returns a result directly only when every
 * overlapping sub-level belongs to a train or is a wheel body. In every other case it returns
 * without a value, and the original placement check decides.
 */
package com.rallarel.loconautics.mixin.sable.placement;

import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.track.TrackBlockItem;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BlockPlaceContext.class, priority = 500)
public abstract class TrackPlaceBogeyOverlapMixin extends UseOnContext {

    @Override
    @Shadow
    public abstract BlockPos getClickedPos();

    @Shadow
    protected boolean replaceClicked;

    protected TrackPlaceBogeyOverlapMixin(Player player, InteractionHand hand, BlockHitResult hit) {
        super(player, hand, hit);
    }

    /**
     * Only track items are considered. A click inside a sub-level's own block space is left to the
     * original check.
     */
    @Inject(method = "canPlace", at = @At("HEAD"), cancellable = true)
    private void loconautics$trackUnderTrain(CallbackInfoReturnable<Boolean> cir) {
        if (!(this.getItemInHand().getItem() instanceof TrackBlockItem)) return;
        BlockPos clicked = this.getClickedPos();
        if (Sable.HELPER.getContaining(this.getLevel(), clicked) != null) return;
        boolean any = false;
        // The bounding box covers the single clicked block. One overlapping sub-level that is
        // neither a registered train nor a wheel body makes the method return at once, so ordinary
        // sub-levels still block placement as before.
        for (SubLevel other : Sable.HELPER.getAllIntersecting(this.getLevel(), new BoundingBox3d(clicked))) {
            if (SableTrainRegistry.bySubLevel(other.getUniqueId()) == null
                    && !GhostWheelBodies.isWheelBody(other.getUniqueId())) return;
            any = true;
        }
        // The answer is overridden only when at least one train or wheel body overlaps. With no
        // overlap, any stays false and vanilla rules apply. The overridden result is true when the
        // clicked block is flagged as replaceable or its block state can be replaced.
        if (any) {
            cir.setReturnValue(this.replaceClicked
                    || this.getLevel().getBlockState(clicked).canBeReplaced((BlockPlaceContext) (Object) this));
        }
    }
}
