// Stand-in for Create: com.simibubi.create.content.contraptions.behaviour.MovementContext.
package com.simibubi.create.content.contraptions.behaviour;

import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.logistics.filter.FilterItemStack;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

/** What an actor block on a moving contraption knows: the level, its block, its saved data and its contraption. */
public class MovementContext {
    public Level world;
    public BlockState state;
    public BlockPos localPos;
    public CompoundTag blockEntityData;
    public Contraption contraption;
    /** Where the actor's centre is in the world, while moving. */
    public Vec3 position;
    private FilterItemStack filter;

    /** The filter saved in the actor's block entity data ("Filter"), or an empty one. */
    public FilterItemStack getFilterFromBE() {
        if (filter == null)
            filter = blockEntityData != null && blockEntityData.contains("Filter")
                ? FilterItemStack.of(ItemStack.parseOptional(world.registryAccess(), blockEntityData.getCompound("Filter")))
                : FilterItemStack.empty();
        return filter;
    }

    public IItemHandlerModifiable getItemStorage() {
        return contraption.getStorage().getAllItems();
    }
}
