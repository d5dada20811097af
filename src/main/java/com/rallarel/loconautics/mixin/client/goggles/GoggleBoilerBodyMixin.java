package com.rallarel.loconautics.mixin.client.goggles;

import com.rallarel.loconautics.content.boiler.BoilerLookup;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Redirect the goggle overlay position when looking at a boiler body block to its
 * Firebox controller position.
 *
 * <p>The resolved controller is cached per looked-at block and refreshed periodically.
 */
@Mixin(value = GoggleOverlayRenderer.class, remap = false)
public abstract class GoggleBoilerBodyMixin {
    /** Throttle body lookups while the player stares at the same boiler block. */
    @Unique
    private static final long LOOKUP_TICKS = 10L;

    /**
     * Static cache shared by all calls. It holds one looked-at body and its resolved controller at
     * a time.
     */
    @Unique
    private static BlockPos loconautics$lastBody;
    @Unique
    private static BlockPos loconautics$lastController;
    @Unique
    private static long loconautics$lastTick = Long.MIN_VALUE;

    @Inject(method = "proxiedOverlayPosition", at = @At("HEAD"), cancellable = true)
    private static void loconautics$boilerBody(Level level, BlockPos pos,
                                               CallbackInfoReturnable<BlockPos> cir) {
        // Non-body blocks return before the cache is touched, so vanilla proxying for them is left
        // as is.
        if (!level.getBlockState(pos).is(BoilerTags.BOILER_BODY)) {
            return;
        }

        // Different block or stale cache: re-resolve the controller.
        long now = level.getGameTime();
        // Re-resolve when the looked-at block changes or 10 or more game ticks have passed. For
        // example, a lookup at tick 100 is reused until tick 110.
        if (!pos.equals(loconautics$lastBody) || now - loconautics$lastTick >= LOOKUP_TICKS) {
            // Stored as an immutable copy, so later changes to a mutable pos cannot alter the
            // cache key.
            loconautics$lastBody = pos.immutable();
            loconautics$lastTick = now;
            // Only accept a controller that actually holds a FireboxBlockEntity.
            BlockPos controller = BoilerLookup.controllerPos(level, pos);
            // A null result is cached too, so a body with no firebox is not looked up again until
            // the throttle expires.
            loconautics$lastController =
                    controller != null && level.getBlockEntity(controller) instanceof FireboxBlockEntity
                            ? controller
                            : null;
        }

        // Only redirect when a controller was found; otherwise let vanilla handle
        // the position proxying.
        if (loconautics$lastController != null) {
            // Cancels vanilla's proxying. The returned controller may be up to 10 ticks old.
            cir.setReturnValue(loconautics$lastController);
        }
    }
}
