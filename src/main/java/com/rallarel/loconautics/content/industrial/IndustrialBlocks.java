package com.rallarel.loconautics.content.industrial;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.content.fluids.pipes.SmartFluidPipeBlock;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Industrial copper variants of Create's fluid blocks: pipe, glass pipe, pump, smart pipe,
 * valve and fluid tank.
 *
 * <p>The pipe, glass pipe, pump, smart pipe and valve are added to Create's own block-entity
 * types, so they behave like their Create counterparts. The tank is a standalone block with
 * its own block entity.
 */
@EventBusSubscriber(modid = "loconautics", bus = EventBusSubscriber.Bus.MOD)
public final class IndustrialBlocks {

    /**
     * Pump range multiplier. Only the industrial pump is multiplied.
     */
    public static final float RANGE_FACTOR = 1.5F;

    /**
     * Capacity multiplier for the industrial fluid tank.
     */
    public static final float CAPACITY_FACTOR = 1.5F;

    /**
     * Scales {@code baseRange} by {@link #RANGE_FACTOR} when {@code pump} is the industrial
     * pump; any other state keeps the base range.
     */
    public static int pumpRange(final BlockState pump, final int baseRange) {
        // The cast truncates toward zero, so base 16 gives 24 and base 5 gives 7 rather than 7.5.
        // The check is on the block, so every state of the industrial pump is scaled.
        return pump.is(PUMP.get())
            ? (int) (baseRange * RANGE_FACTOR)
            : baseRange;
    }

    private IndustrialBlocks() {}

    /**
     * Each call returns a fresh Properties object, so the per-block mapColor, noOcclusion and
     * forceSolidOff changes below do not leak into the other blocks. Shared base: strength 3,
     * copper sound, and a correct tool is needed for drops.
     */
    private static BlockBehaviour.Properties copperish() {
        return BlockBehaviour.Properties.of()
            .mapColor(MapColor.TERRACOTTA_LIGHT_GRAY)
            .strength(3.0f)
            .sound(SoundType.COPPER)
            .requiresCorrectToolForDrops();
    }

    /** Industrial fluid pipe. */
    public static final DeferredHolder<Block, IndustrialPipeBlock> PIPE =
        LoconauticsRegistries.BLOCKS.register("industrial_pipe",
            () -> new IndustrialPipeBlock(copperish().forceSolidOff()));
    /**
     * PIPE.get() is only called inside the supplier, which runs when items are registered. Blocks
     * are registered before items, so the holder is already bound by then.
     */
    public static final DeferredHolder<Item, BlockItem> PIPE_ITEM =
        LoconauticsRegistries.ITEMS.register("industrial_pipe",
            () -> new BlockItem(PIPE.get(), new Item.Properties()));

    /** Industrial glass pipe. */
    public static final DeferredHolder<Block, IndustrialGlassPipeBlock> GLASS_PIPE =
        LoconauticsRegistries.BLOCKS.register("industrial_glass_pipe",
            () -> new IndustrialGlassPipeBlock(copperish().noOcclusion()));

    /** Industrial mechanical pump — the block {@link #pumpRange} scales. */
    public static final DeferredHolder<Block, PumpBlock> PUMP =
        LoconauticsRegistries.BLOCKS.register("industrial_pump",
            () -> new PumpBlock(copperish().mapColor(MapColor.STONE)));
    public static final DeferredHolder<Item, BlockItem> PUMP_ITEM =
        LoconauticsRegistries.ITEMS.register("industrial_pump",
            () -> new BlockItem(PUMP.get(), new Item.Properties()));

    /** Industrial smart fluid pipe. */
    public static final DeferredHolder<Block, SmartFluidPipeBlock> SMART_PIPE =
        LoconauticsRegistries.BLOCKS.register("industrial_smart_pipe",
            () -> new SmartFluidPipeBlock(copperish().mapColor(MapColor.TERRACOTTA_YELLOW)));
    public static final DeferredHolder<Item, BlockItem> SMART_PIPE_ITEM =
        LoconauticsRegistries.ITEMS.register("industrial_smart_pipe",
            () -> new BlockItem(SMART_PIPE.get(), new Item.Properties()));

    /** Industrial fluid valve. */
    public static final DeferredHolder<Block, FluidValveBlock> VALVE =
        LoconauticsRegistries.BLOCKS.register("industrial_valve",
            () -> new FluidValveBlock(copperish()));
    public static final DeferredHolder<Item, BlockItem> VALVE_ITEM =
        LoconauticsRegistries.ITEMS.register("industrial_valve",
            () -> new BlockItem(VALVE.get(), new Item.Properties()));

    /**
     * Industrial fluid tank, a standalone block rather than Create's {@code FluidTankBlock}.
     */
    public static final DeferredHolder<Block, IndustrialTankBlock> TANK =
        LoconauticsRegistries.BLOCKS.register("industrial_fluid_tank",
            () -> new IndustrialTankBlock(copperish()
                .noOcclusion()
                .isRedstoneConductor((s, g, p) -> true)));
    public static final DeferredHolder<Item, IndustrialTankItem> TANK_ITEM =
        LoconauticsRegistries.ITEMS.register("industrial_fluid_tank",
            () -> new IndustrialTankItem(TANK.get(), new Item.Properties()));
    /**
     * Block entity type for the industrial fluid tank.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<IndustrialTankBlockEntity>> TANK_BE =
        LoconauticsRegistries.BLOCK_ENTITIES.register("industrial_fluid_tank",
            () -> BlockEntityType.Builder.of(
                IndustrialBlocks::createTankBE, TANK.get()).build(null));

    /**
     * TANK_BE.get() is only resolved when a tank block entity is built. By then the type is
     * registered, even though the builder above refers back to this factory.
     */
    private static IndustrialTankBlockEntity createTankBE(final BlockPos pos, final BlockState state) {
        return new IndustrialTankBlockEntity(TANK_BE.get(), pos, state);
    }

    /**
     * The body is empty on purpose. Calling it loads this class, which runs every static register
     * call above while the deferred registers can still accept entries. Without the call, none of
     * these blocks, items or the tank block-entity type would exist.
     */
    public static void init() { /* force static init before register events */ }

    /**
     * Hand the industrial pipe / glass pipe / pump / smart pipe / valve to Create's own
     * block-entity types, so they use Create's fluid behaviour and rendering.
     */
    @SubscribeEvent
    public static void addToCreateBlockEntities(final BlockEntityTypeAddBlocksEvent event) {
        // Create's block-entity types only create block entities for blocks in their valid-block
        // set. Without these additions, the industrial pipe, glass pipe, pump, smart pipe and
        // valve would have no block entity.
        event.modify(AllBlockEntityTypes.FLUID_PIPE.get(), PIPE.get());
        event.modify(AllBlockEntityTypes.GLASS_FLUID_PIPE.get(), GLASS_PIPE.get());
        event.modify(AllBlockEntityTypes.MECHANICAL_PUMP.get(), PUMP.get());
        event.modify(AllBlockEntityTypes.SMART_FLUID_PIPE.get(), SMART_PIPE.get());
        event.modify(AllBlockEntityTypes.FLUID_VALVE.get(), VALVE.get());
    }

    /** Expose the tank's fluid handler as a {@code FluidHandler.BLOCK} capability. */
    @SubscribeEvent
    public static void registerCapabilities(final RegisterCapabilitiesEvent event) {
        // The side is ignored, so every face, and a null side, gets the same handler.
        event.registerBlockEntity(
            Capabilities.FluidHandler.BLOCK,
            TANK_BE.get(),
            (be, side) -> be.getFluidHandler());
    }
}
