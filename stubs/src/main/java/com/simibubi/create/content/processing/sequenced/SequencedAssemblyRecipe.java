// Stand-in for Create: com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe.
package com.simibubi.create.content.processing.sequenced;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * An assembly of a number of steps on one item: each step a machine does advances it, and after the
 * last the item becomes the result. No machine here runs a step.
 */
public class SequencedAssemblyRecipe {
    private static final RandomSource RANDOM = RandomSource.create();
    private final int steps;
    private final ItemStack result;

    public SequencedAssemblyRecipe(int steps, ItemStack result) {
        this.steps = steps;
        this.result = result;
    }

    /** One step done on the item (the count of steps done is kept on it); the last one hands back the result. */
    public ItemStack advance(ItemStack input) {
        CustomData data = input.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        int step = tag.getInt("SequencedAssembly") + 1;
        if (step >= steps)
            return rollResult(RANDOM);
        ItemStack advanced = input.copy();
        tag.putInt("SequencedAssembly", step);
        advanced.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return advanced;
    }

    public ItemStack rollResult(RandomSource random) {
        return result.copy();
    }
}
