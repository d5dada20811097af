package com.rallarel.loconautics.mixin.create.contraption;

import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.contraptions.MountedStorageManager;
import com.simibubi.create.content.contraptions.actors.roller.RollerMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import com.simibubi.create.content.logistics.filter.FilterItemStack;
import com.simibubi.create.foundation.item.ItemHelper;

import dev.ryanhcode.sable.companion.SableCompanion;
import dev.ryanhcode.sable.companion.SubLevelAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the roller's paving mode lay its paving block directly where the roadbed is blocked: the
 * obstruction is cleared and replaced in one step. Each paved block takes one filter-matched item
 * from the contraption's storage unless the contraption carries a universal creative crate; without
 * an item the block is left as it is.
 */
@Mixin(value = RollerMovementBehaviour.class, remap = false)
public abstract class RollerMovementBehaviourMixin {

    /**
     * Compared with the roller's saved "ScrollValue"; every other mode leaves visitNewPosition
     * entirely to Create.
     */
    private static final int TUNNEL_PAVE_MODE = 0;

    @Shadow(remap = false)
    protected abstract BlockState getStateToPaveWith(MovementContext context);

    @Shadow(remap = false)
    public abstract boolean canBreak(Level world, BlockPos pos, BlockState state);

    @Inject(method = "visitNewPosition", at = @At("HEAD"), cancellable = true, remap = false)
    private void loconautics$directPaveBlockedRoadbed(MovementContext context, BlockPos pos, CallbackInfo ci) {
        // Client worlds and rollers without saved block entity data fall through to Create's
        // handling untouched.
        if (context == null || context.world == null || context.world.isClientSide) return;
        if (context.blockEntityData == null) return;

        // a ghost wheel body occupies this position: skip the roller's work here entirely
        if (context.world instanceof ServerLevel serverWorld && GhostWheelBodies.isWheelBodyAt(serverWorld, pos)) {
            ci.cancel();
            return;
        }

        int mode = context.blockEntityData.getInt("ScrollValue");
        if (mode != TUNNEL_PAVE_MODE) return;

        if (context.contraption == null) return;
        // Unloaded positions are left to Create's own handling.
        if (!context.world.isLoaded(pos)) return;
        // contraptions anchored inside a sub-level keep Create's own paving
        if (isInsideSubLevel(context.world, context.contraption.anchor)) return;

        BlockState paveWith = getStateToPaveWith(context);
        // An air paving state means there is nothing to pave with, so Create handles the position.
        if (paveWith.isAir()) return;

        BlockState existing = context.world.getBlockState(pos);
        // A block that is already the paving block, or one that may not be cleared, falls through
        // to Create's normal roller work.
        if (!existing.is(paveWith.getBlock()) && canClearForPaving(context, pos, existing)) {
            if (consumePavingItem(context))
                context.world.setBlockAndUpdate(pos, paveWith);
            // Cancels even when no item was taken, so Create does not also act on the obstruction
            // and the block stays as it was.
            ci.cancel();
        }
    }

    private static boolean isInsideSubLevel(Level world, BlockPos anchor) {
        if (anchor == null) return false;
        // The lookup is by chunk: the block coordinate shifted right by 4, so x = 37 gives chunk 2
        // and x = -1 gives chunk -1, because the shift floors.
        SubLevelAccess access = SableCompanion.INSTANCE.getContaining(world, anchor.getX() >> 4, anchor.getZ() >> 4);
        return access != null;
    }

    // air, portals and fluids are never cleared; replaceable, leaf and collision-free blocks always
    // are; anything else only when Create's canBreak allows it
    private boolean canClearForPaving(MovementContext context, BlockPos pos, BlockState existing) {
        if (existing.isAir() || existing.is(BlockTags.PORTALS) || !existing.getFluidState().isEmpty())
            return false;
        if (existing.canBeReplaced() || existing.is(BlockTags.LEAVES)
                || existing.getCollisionShape(context.world, pos).isEmpty())
            return true;
        return canBreak(context.world, pos, existing);
    }

    // takes one paving item from the contraption's storage, or none with a universal creative crate
    private static boolean consumePavingItem(MovementContext context) {
        if (context == null) return false;
        if (context.contraption != null && context.contraption.hasUniversalCreativeCrate) return true;
        if (context.contraption == null) return false;
        MountedStorageManager manager = context.contraption.getStorage();
        if (manager != null) {
            // Sources are tried in order and the search stops at the first success, so at most one
            // item is taken per paved block.
            if (consumeFrom(context, manager.getAllItems())) return true;
            if (consumeFrom(context, manager.getMountedItems())) return true;
            return consumeFrom(context, context.getItemStorage());
        }
        return false;
    }

    private static boolean consumeFrom(MovementContext context, IItemHandler inventory) {
        if (context == null || context.world == null) return false;
        if (inventory == null) return false;
        FilterItemStack filter = context.getFilterFromBE();
        if (filter == null) return false;
        // Takes at most one filter-matching item and really removes it, since the simulate flag is
        // false; an empty result means nothing matched.
        ItemStack extracted = ItemHelper.extract(inventory, stack -> filter.test(context.world, stack), 1, false);
        return !extracted.isEmpty();
    }
}
