// Stand-in for Create: com.simibubi.create.api.behaviour.movement.MovementBehaviour.
package com.simibubi.create.api.behaviour.movement;

import com.simibubi.create.api.registry.SimpleRegistry;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/** What an actor block does while its contraption moves. */
public interface MovementBehaviour {
    SimpleRegistry<Block, MovementBehaviour> REGISTRY = new SimpleRegistry<>();

    /** From the actor's centre to the spot it works, in the world. */
    default Vec3 getActiveAreaOffset(MovementContext context) {
        return Vec3.ZERO;
    }

    /** The actor reached a new block position. */
    default void visitNewPosition(MovementContext context, BlockPos pos) {
    }

    /** What the actor yields goes into its contraption's storage; what does not fit drops where it is. */
    default void dropItem(MovementContext context, ItemStack stack) {
        // This stub always tries the contraption's storage and pops leftovers at context.localPos;
        // Create checks a server config first and spawns leftovers as an item entity at the
        // actor's world position.
        ItemStack remainder = context.contraption == null ? stack
            : ItemHandlerHelper.insertItemStacked(context.contraption.getStorage().getAllItems(), stack, false);
        if (!remainder.isEmpty())
            Block.popResource(context.world, context.localPos, remainder);
    }
}
