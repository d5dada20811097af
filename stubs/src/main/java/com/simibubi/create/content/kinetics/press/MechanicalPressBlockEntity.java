// Stand-in for Create: com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity, the press's strokes onto the depot below it.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.Create;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * While turning, the press's head goes down and up, faster the faster it turns; each time it comes
 * down on an item held by the depot under it, the item goes one pressing step through the sequenced
 * assembly it is in (or starts one).
 */
public class MechanicalPressBlockEntity extends KineticBlockEntity {
    /** How far the head travels in one stroke, in rpm-ticks. */
    private static final int CYCLE = 240;
    public static final ResourceLocation PRESSING = Create.asResource("pressing");

    private int runningTicks;

    public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (level == null || level.isClientSide || getSpeed() == 0)
            return;
        if (!(level.getBlockEntity(getBlockPos().below(2)) instanceof DepotBlockEntity depot) || depot.getHeldItem().isEmpty()) {
            runningTicks = 0;
            return;
        }
        runningTicks += (int) Math.abs(getSpeed());
        if (runningTicks < CYCLE)
            return;
        runningTicks = 0;
        ItemStack item = depot.getHeldItem();
        // Only a pressing step of a sequenced assembly is applied here, unlike Create's press,
        // which also runs plain pressing recipes on what it presses and works on belts as well as
        // depots.
        SequencedAssemblyRecipe.getRecipe(level, item, PRESSING)
            .ifPresent(recipe -> depot.setHeldItem(recipe.advance(item, level.random)));
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putInt("RunningTicks", runningTicks);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        runningTicks = tag.getInt("RunningTicks");
    }
}
