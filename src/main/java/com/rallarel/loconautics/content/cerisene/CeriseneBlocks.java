/*
 * Registers the Cerisene content: a solid glowing block with its item, a raw food item that always
 * applies confusion, poison and glowing, and a fluid made of a type, a source and a flowing
 * variant, a placed liquid block and a bucket. Block and item entries go into the shared registers
 * from LoconauticsRegistries, while the fluid types and fluids use the two registers created here.
 * Every entry is a supplier that runs only when its registry fires, so cross-references such as
 * CERISENE.get() resolve then and not at class load.
 */
package com.rallarel.loconautics.content.cerisene;

import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.fluids.BaseFlowingFluid;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Registration for the Cerisene family: the Cerisene Block, its raw form, and the Cerisene fluid
 * with its bucket.
 */
public final class CeriseneBlocks {
    /**
     * Holds only static registry entries, so it is never instantiated.
     */
    private CeriseneBlocks() {
    }

    /**
     * Created here, so nothing registers these entries until register(modBus) attaches this
     * register and the next one.
     */
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.FLUID_TYPES, "loconautics");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(Registries.FLUID, "loconautics");

    /** Raw Cerisene: an always-edible food that harms whoever eats it. */
    public static final DeferredHolder<Item, Item> RAW_CERISENE = LoconauticsRegistries.ITEMS.register(
            "raw_cerisene",
            () -> new Item(new Item.Properties()
                    .stacksTo(64)
                    .food(new FoodProperties.Builder()
                            .nutrition(2)
                            .saturationModifier(0.2F)
                            .alwaysEdible()
                            // Eating it always confuses, poisons and makes the eater glow.
                            .effect(() -> new MobEffectInstance(MobEffects.CONFUSION, 200), 1.0F)
                            .effect(() -> new MobEffectInstance(MobEffects.POISON, 100), 1.0F)
                            .effect(() -> new MobEffectInstance(MobEffects.GLOWING, 600), 1.0F)
                            .build())));

    /** The Cerisene Block itself. */
    public static final DeferredHolder<Block, CeriseneBlock> CERISENE_BLOCK = LoconauticsRegistries.BLOCKS.register(
            "cerisene_block",
            () -> new CeriseneBlock(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .strength(0.8F)
                    .sound(SoundType.GLASS)
                    // Glows at a constant light level.
                    .lightLevel(state -> 7)
                    // Does not occlude neighbouring faces.
                    .noOcclusion()
                    .isValidSpawn((state, level, pos, type) -> false)
                    // Never conducts redstone, suffocates or blocks vision.
                    .isRedstoneConductor((state, level, pos) -> false)
                    .isSuffocating((state, level, pos) -> false)
                    .isViewBlocking((state, level, pos) -> false)));

    /**
     * Shares the id "cerisene_block" with the block, but in the item registry.
     * CERISENE_BLOCK.get() stays inside the supplier because the holder has no value until block
     * registration has run.
     */
    public static final DeferredHolder<Item, BlockItem> CERISENE_BLOCK_ITEM = LoconauticsRegistries.ITEMS.register(
            "cerisene_block",
            () -> new BlockItem(CERISENE_BLOCK.get(), new Item.Properties().stacksTo(64)));

    /**
     * With canSwim and canDrown set to false, entities can neither swim in the fluid nor drown in
     * it, and boats do not float on it. The light level matches the placed fluid block through
     * CeriseneTuning.LIGHT_LEVEL.
     */
    public static final DeferredHolder<FluidType, FluidType> CERISENE_TYPE = FLUID_TYPES.register(
            "cerisene",
            () -> new CeriseneFluidType(FluidType.Properties.create()
                    .density(1200)
                    .viscosity(1500)
                    .temperature(300)
                    .lightLevel(CeriseneTuning.LIGHT_LEVEL)
                    .canSwim(false)
                    .canDrown(false)
                    .supportsBoating(false)));

    /**
     * The source and flowing fluids each build their own Properties through fluidProperties() when
     * their supplier runs.
     */
    public static final DeferredHolder<Fluid, BaseFlowingFluid.Source> CERISENE =
            FLUIDS.register("cerisene", () -> new BaseFlowingFluid.Source(fluidProperties()));

    public static final DeferredHolder<Fluid, BaseFlowingFluid.Flowing> CERISENE_FLOWING =
            FLUIDS.register("flowing_cerisene", () -> new BaseFlowingFluid.Flowing(fluidProperties()));

    /** The placed fluid block: a lit liquid block with no loot. */
    public static final DeferredHolder<Block, LiquidBlock> CERISENE_FLUID_BLOCK = LoconauticsRegistries.BLOCKS.register(
            "cerisene_fluid",
            () -> new LiquidBlock(CERISENE.get(), BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_PINK)
                    .replaceable()
                    // No collision box, like other liquids.
                    .noCollission()
                    // Same hardness as vanilla liquids.
                    .strength(100.0F)
                    .pushReaction(PushReaction.DESTROY)
                    .liquid()
                    .noLootTable()
                    .lightLevel(state -> CeriseneTuning.LIGHT_LEVEL)));

    /**
     * The craft remainder means a crafting recipe that uses this bucket leaves an empty bucket
     * behind. Filled buckets stack to 1.
     */
    public static final DeferredHolder<Item, BucketItem> CERISENE_BUCKET = LoconauticsRegistries.ITEMS.register(
            "cerisene_bucket",
            () -> new BucketItem(CERISENE.get(), new Item.Properties()
                    .craftRemainder(Items.BUCKET)
                    .stacksTo(1)));

    /**
     * Passes holders rather than values because the source and flowing fluids refer to each other,
     * so neither exists yet while the other is being built. The holders are read only after
     * registration.
     */
    private static BaseFlowingFluid.Properties fluidProperties() {
        return new BaseFlowingFluid.Properties(CERISENE_TYPE, CERISENE, CERISENE_FLOWING)
                .bucket(CERISENE_BUCKET)
                .block(CERISENE_FLUID_BLOCK);
    }

    /** Attaches the fluid registers to the mod bus. */
    public static void register(IEventBus modBus) {
        // This must run before the registry events fire. Without it the fluid type and both fluids
        // are never registered, and get() on their holders fails. The block and item entries in
        // this class are not attached here; they belong to the shared registers.
        FLUID_TYPES.register(modBus);
        FLUIDS.register(modBus);
    }
}
