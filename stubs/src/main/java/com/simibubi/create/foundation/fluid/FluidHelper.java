// Stand-in for Create: com.simibubi.create.foundation.fluid.FluidHelper.
package com.simibubi.create.foundation.fluid;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/** Moving fluid between a held bucket and a block entity's tank, and the sounds for it. */
public class FluidHelper {
    public static SoundEvent getFillSound(FluidStack fluid) {
        return bucketSound("fill", fluid);
    }

    public static SoundEvent getEmptySound(FluidStack fluid) {
        return bucketSound("empty", fluid);
    }

    /** Vanilla's bucket sounds: item.bucket.fill / .empty, with a _lava variant for lava. */
    private static SoundEvent bucketSound(String action, FluidStack fluid) {
        // The sound is picked by whether the fluid's registry path contains "lava", which gives
        // the vanilla lava or plain bucket sound, while Create asks the fluid's own type for its
        // bucket sound first.
        boolean lava = fluid.getFluid().builtInRegistryHolder().key().location().getPath().contains("lava");
        return SoundEvent.createVariableRangeEvent(
            ResourceLocation.withDefaultNamespace("item.bucket." + action + (lava ? "_lava" : "")));
    }

    /** Pours a full bucket into the block entity's tank; the player keeps an empty bucket. */
    public static boolean tryEmptyItemIntoBE(Level worldIn, Player player, InteractionHand handIn, ItemStack heldItem,
                                             SmartBlockEntity be) {
        // Only bucket items holding a fluid are poured here, a full 1000 mB at a time, while
        // Create empties any item that can give up fluid.
        if (!(heldItem.getItem() instanceof BucketItem bucket) || bucket.content == Fluids.EMPTY)
            return false;
        IFluidHandler tank = worldIn.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(), null);
        if (tank == null)
            return false;
        FluidStack fluid = new FluidStack(bucket.content, 1000);
        if (tank.fill(fluid, IFluidHandler.FluidAction.SIMULATE) != 1000)
            return false;
        if (worldIn.isClientSide)
            return true;
        tank.fill(fluid, IFluidHandler.FluidAction.EXECUTE);
        if (!player.isCreative())
            player.setItemInHand(handIn, new ItemStack(Items.BUCKET));
        return true;
    }

    /** Fills an empty bucket from the block entity's tank when it holds a bucket's worth. */
    public static boolean tryFillItemFromBE(Level world, Player player, InteractionHand handIn, ItemStack heldItem,
                                            SmartBlockEntity be) {
        // Only an empty vanilla bucket is filled here, while Create fills any item that can take
        // fluid.
        if (!heldItem.is(Items.BUCKET))
            return false;
        IFluidHandler tank = world.getCapability(Capabilities.FluidHandler.BLOCK, be.getBlockPos(), null);
        if (tank == null)
            return false;
        for (int i = 0; i < tank.getTanks(); i++) {
            FluidStack inside = tank.getFluidInTank(i);
            Item bucket = bucketFor(inside);
            if (inside.getAmount() < 1000 || bucket == null)
                continue;
            if (world.isClientSide)
                return true;
            tank.drain(inside.copyWithAmount(1000), IFluidHandler.FluidAction.EXECUTE);
            if (!player.isCreative()) {
                heldItem.shrink(1);
                player.getInventory().placeItemBackInInventory(new ItemStack(bucket));
            }
            return true;
        }
        return false;
    }

    /** The bucket item holding this fluid, if one is registered. */
    private static Item bucketFor(FluidStack fluid) {
        for (Item item : BuiltInRegistries.ITEM)
            if (item instanceof BucketItem bucket && bucket.content == fluid.getFluid() && bucket.content != Fluids.EMPTY)
                return item;
        return null;
    }
}
