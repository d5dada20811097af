/*
 * Declares deferred registers for blocks, items, block entity types, menus, particles, item data
 * components and the creative tab. It fills them with holders whose suppliers run only when the
 * matching registry event fires. Block entity types are built from their block holders, and each
 * block entity factory reads its own type holder back only when the game makes a block entity, so
 * nothing is resolved while the class loads. The tab's list is built from holders here and in the
 * *Blocks classes, with every item passed through an experimental-feature filter. Nothing here
 * exists unless register attaches the registers to the mod bus in time.
 */
package com.rallarel.loconautics.registry;

import com.rallarel.loconautics.common.experimental.ExperimentalFeature;
import com.rallarel.loconautics.compat.create.patch.PloughBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerMenu;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlock;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleMenu;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyMenu;
import com.rallarel.loconautics.content.brakes.HandbrakeBlock;
import com.rallarel.loconautics.content.buffer.BufferBlocks;
import com.rallarel.loconautics.content.casingpicker.BogeyChoice;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.conductorshat.ConductorsGoggles;
import com.rallarel.loconautics.content.conductorshat.ConductorsHats;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeMetric;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.ghostwheel.GhostWheelBlock;
import com.rallarel.loconautics.content.hatch.FluidHatchBlock;
import com.rallarel.loconautics.content.hatch.FluidHatchBlockEntity;
import com.rallarel.loconautics.content.headstock.CopycatHeadstockBlock;
import com.rallarel.loconautics.content.headstock.CopycatHeadstockBlockEntity;
import com.rallarel.loconautics.content.hose.HoseItem;
import com.rallarel.loconautics.content.hose.link.HoseConnectorBlock;
import com.rallarel.loconautics.content.hose.link.HoseConnectorBlockEntity;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlock;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.content.hose.spray.HoseSprayOptions;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlock;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.knuckle.KnuckleBlock;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.content.relocator.CreativeTrainRelocatorItem;
import com.rallarel.loconautics.content.screwlink.ScrewLinkBlock;
import com.rallarel.loconautics.content.screwlink.ScrewLinkBlockEntity;
import com.rallarel.loconautics.content.smokestack.SmokestackBlock;
import com.rallarel.loconautics.content.smokestack.SmokestackBlockEntity;
import com.rallarel.loconautics.content.steelcable.SteelCableItem;
import com.rallarel.loconautics.content.transmission.TransmissionBlock;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlock;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.content.turntablebearing.TurntablePlateBlock;
import com.rallarel.loconautics.content.turntablebearing.TurntablePlateBlockEntity;
import com.rallarel.loconautics.foundation.LoconauticsBlockProperties;
import com.rallarel.loconautics.foundation.smoke.SmokeOptions;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.AllBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's shared registers and the entries that belong to no themed *Blocks class: the train
 * hardware (bearing axle, transmission, turntable, couplers, handbrake), the hose and cable
 * blocks, the smokestack, fluid hatch, copycat headstock and ghost wheel pads, the loose items,
 * the menu and particle types, the item data components and the creative tab.
 *
 * <p>BLOCKS, ITEMS and BLOCK_ENTITIES are also filled by the *Blocks classes. Their entries only
 * exist if those classes are loaded before the registry events fire, which the mod constructor
 * does right after {@link #register}.
 */
public final class LoconauticsRegistries {

    /**
     * All seven registers share the namespace loconautics, so every id below becomes
     * loconautics:<name>. A name need only be unique within one register, which is why a block, an
     * item and a block entity type can all be bearing_axle.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.BLOCK, "loconautics");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "loconautics");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "loconautics");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(Registries.MENU, "loconautics");
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "loconautics");
    public static final DeferredRegister<DataComponentType<?>> DATA_COMPONENTS =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "loconautics");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "loconautics");

    /**
     * Holds only static registers and holders, so it is never instantiated.
     */
    private LoconauticsRegistries() {
    }

    /**
     * Metal machinery whose model does not fill the whole cell. Each call returns a fresh copy,
     * so no block shares another's properties object.
     */
    private static BlockBehaviour.Properties machine() {
        // metallic() is called on every use, and noOcclusion keeps the block from hiding its
        // neighbours' faces where its model leaves gaps.
        return LoconauticsBlockProperties.metallic().noOcclusion();
    }

    // --------------------------------------------------------------- drive train

    public static final DeferredHolder<Block, BearingAxleBlock> BEARING_AXLE =
            BLOCKS.register("bearing_axle", () -> new BearingAxleBlock(machine()));

    /**
     * The supplier calls BEARING_AXLE.get(), which works because blocks are registered before
     * items. Every BlockItem below relies on the same order, and all of them stack to 64 with no
     * other item properties.
     */
    public static final DeferredHolder<Item, BlockItem> BEARING_AXLE_ITEM =
            ITEMS.register("bearing_axle", () -> new BlockItem(
                    BEARING_AXLE.get(), new Item.Properties().stacksTo(64)));

    /**
     * BlockEntityType.Builder binds the type to the one block it may sit on, and build(null)
     * passes no data-fixer type. The factory is a method reference rather than the constructor,
     * because the constructor also needs the type that this holder is still building.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BearingAxleBlockEntity>> BEARING_AXLE_BE =
            BLOCK_ENTITIES.register("bearing_axle", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createBearingAxleBE, BEARING_AXLE.get()).build(null));

    /**
     * Calls BEARING_AXLE_BE.get() each time a block entity is made, which happens in a world after
     * registration, so the holder is filled by then. Every create*BE method below has this shape.
     */
    static BearingAxleBlockEntity createBearingAxleBE(BlockPos pos, BlockState state) {
        return new BearingAxleBlockEntity(BEARING_AXLE_BE.get(), pos, state);
    }

    public static final DeferredHolder<Block, TransmissionBlock> TRANSMISSION =
            BLOCKS.register("transmission", () -> new TransmissionBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> TRANSMISSION_ITEM =
            ITEMS.register("transmission", () -> new BlockItem(
                    TRANSMISSION.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TransmissionBlockEntity>> TRANSMISSION_BE =
            BLOCK_ENTITIES.register("transmission", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createTransmissionBE, TRANSMISSION.get()).build(null));

    static TransmissionBlockEntity createTransmissionBE(BlockPos pos, BlockState state) {
        return new TransmissionBlockEntity(TRANSMISSION_BE.get(), pos, state);
    }

    /** Redstone-applied brake; {@code TrainBrakes} finds it on a car by its block class. */
    public static final DeferredHolder<Block, HandbrakeBlock> HANDBRAKE =
            BLOCKS.register("handbrake", () -> new HandbrakeBlock(machine()));

    /**
     * The handbrake gets a block and an item but no block entity type here.
     */
    public static final DeferredHolder<Item, BlockItem> HANDBRAKE_ITEM =
            ITEMS.register("handbrake", () -> new BlockItem(
                    HANDBRAKE.get(), new Item.Properties().stacksTo(64)));

    /**
     * Invisible collision pads placed under bogeys by {@code WheelColliders}. They have no item
     * and drop nothing. Only the code that placed them clears them, so neither tools nor
     * explosions can break them.
     */
    public static final DeferredHolder<Block, GhostWheelBlock> GHOST_WHEEL =
            BLOCKS.register("ghost_wheel", () -> new GhostWheelBlock(BlockBehaviour.Properties.of()
                    .strength(-1.0F, 3600000.0F)
                    .noOcclusion()
                    .noLootTable()));

    // --------------------------------------------------------------- turntable

    public static final DeferredHolder<Block, TurntableBearingBlock> TURNTABLE_BEARING =
            BLOCKS.register("turntable_bearing", () -> new TurntableBearingBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> TURNTABLE_BEARING_ITEM =
            ITEMS.register("turntable_bearing", () -> new BlockItem(
                    TURNTABLE_BEARING.get(), new Item.Properties().stacksTo(64)));

    /**
     * This type is valid only on the turntable bearing block; the plate gets its own type below.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TurntableBearingBlockEntity>> TURNTABLE_BEARING_BE =
            BLOCK_ENTITIES.register("turntable_bearing", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createTurntableBearingBE, TURNTABLE_BEARING.get()).build(null));

    static TurntableBearingBlockEntity createTurntableBearingBE(BlockPos pos, BlockState state) {
        return new TurntableBearingBlockEntity(TURNTABLE_BEARING_BE.get(), pos, state);
    }

    /**
     * The plate is placed by the bearing when it assembles and removed when it disassembles, so
     * it has no item and drops nothing.
     */
    public static final DeferredHolder<Block, TurntablePlateBlock> TURNTABLE_PLATE =
            BLOCKS.register("turntable_plate", () -> new TurntablePlateBlock(machine().noLootTable()));

    /**
     * The plate carries a block entity of its own even though only the bearing places and removes
     * it, and its type accepts the plate block alone.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TurntablePlateBlockEntity>> TURNTABLE_PLATE_BE =
            BLOCK_ENTITIES.register("turntable_plate", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createTurntablePlateBE, TURNTABLE_PLATE.get()).build(null));

    static TurntablePlateBlockEntity createTurntablePlateBE(BlockPos pos, BlockState state) {
        return new TurntablePlateBlockEntity(TURNTABLE_PLATE_BE.get(), pos, state);
    }

    // --------------------------------------------------------------- couplers and car ends

    public static final DeferredHolder<Block, KnuckleBlock> KNUCKLE =
            BLOCKS.register("knuckle", () -> new KnuckleBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> KNUCKLE_ITEM =
            ITEMS.register("knuckle", () -> new BlockItem(
                    KNUCKLE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KnuckleBlockEntity>> KNUCKLE_BE =
            BLOCK_ENTITIES.register("knuckle", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createKnuckleBE, KNUCKLE.get()).build(null));

    static KnuckleBlockEntity createKnuckleBE(BlockPos pos, BlockState state) {
        return new KnuckleBlockEntity(KNUCKLE_BE.get(), pos, state);
    }

    public static final DeferredHolder<Block, ScrewLinkBlock> SCREW_LINK =
            BLOCKS.register("screw_link", () -> new ScrewLinkBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> SCREW_LINK_ITEM =
            ITEMS.register("screw_link", () -> new BlockItem(
                    SCREW_LINK.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ScrewLinkBlockEntity>> SCREW_LINK_BE =
            BLOCK_ENTITIES.register("screw_link", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createScrewLinkBE, SCREW_LINK.get()).build(null));

    static ScrewLinkBlockEntity createScrewLinkBE(BlockPos pos, BlockState state) {
        return new ScrewLinkBlockEntity(SCREW_LINK_BE.get(), pos, state);
    }

    public static final DeferredHolder<Block, CopycatHeadstockBlock> COPYCAT_HEADSTOCK =
            BLOCKS.register("copycat_headstock", () -> new CopycatHeadstockBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> COPYCAT_HEADSTOCK_ITEM =
            ITEMS.register("copycat_headstock", () -> new BlockItem(
                    COPYCAT_HEADSTOCK.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CopycatHeadstockBlockEntity>> COPYCAT_HEADSTOCK_BE =
            BLOCK_ENTITIES.register("copycat_headstock", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createCopycatHeadstockBE, COPYCAT_HEADSTOCK.get()).build(null));

    static CopycatHeadstockBlockEntity createCopycatHeadstockBE(BlockPos pos, BlockState state) {
        return new CopycatHeadstockBlockEntity(COPYCAT_HEADSTOCK_BE.get(), pos, state);
    }

    // --------------------------------------------------------------- boiler parts

    public static final DeferredHolder<Block, SmokestackBlock> SMOKESTACK =
            BLOCKS.register("smokestack", () -> new SmokestackBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> SMOKESTACK_ITEM =
            ITEMS.register("smokestack", () -> new BlockItem(
                    SMOKESTACK.get(), new Item.Properties().stacksTo(64)));

    /** The smokestack block entity looks its own type up, so its factory takes no type. */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SmokestackBlockEntity>> SMOKESTACK_BE =
            BLOCK_ENTITIES.register("smokestack", () -> BlockEntityType.Builder
                    .of(SmokestackBlockEntity::new, SMOKESTACK.get()).build(null));

    public static final DeferredHolder<Block, FluidHatchBlock> FLUID_HATCH =
            BLOCKS.register("fluid_hatch", () -> new FluidHatchBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> FLUID_HATCH_ITEM =
            ITEMS.register("fluid_hatch", () -> new BlockItem(
                    FLUID_HATCH.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidHatchBlockEntity>> FLUID_HATCH_BE =
            BLOCK_ENTITIES.register("fluid_hatch", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createFluidHatchBE, FLUID_HATCH.get()).build(null));

    static FluidHatchBlockEntity createFluidHatchBE(BlockPos pos, BlockState state) {
        return new FluidHatchBlockEntity(FLUID_HATCH_BE.get(), pos, state);
    }

    // --------------------------------------------------------------- hoses

    public static final DeferredHolder<Block, HoseWinchBlock> HOSE_WINCH =
            BLOCKS.register("hose_winch", () -> new HoseWinchBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> HOSE_WINCH_ITEM =
            ITEMS.register("hose_winch", () -> new BlockItem(
                    HOSE_WINCH.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoseWinchBlockEntity>> HOSE_WINCH_BE =
            BLOCK_ENTITIES.register("hose_winch", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createHoseWinchBE, HOSE_WINCH.get()).build(null));

    static HoseWinchBlockEntity createHoseWinchBE(BlockPos pos, BlockState state) {
        return new HoseWinchBlockEntity(HOSE_WINCH_BE.get(), pos, state);
    }

    public static final DeferredHolder<Block, HoseConnectorBlock> HOSE_CONNECTOR =
            BLOCKS.register("hose_connector", () -> new HoseConnectorBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> HOSE_CONNECTOR_ITEM =
            ITEMS.register("hose_connector", () -> new BlockItem(
                    HOSE_CONNECTOR.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoseConnectorBlockEntity>> HOSE_CONNECTOR_BE =
            BLOCK_ENTITIES.register("hose_connector", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createHoseConnectorBE, HOSE_CONNECTOR.get()).build(null));

    static HoseConnectorBlockEntity createHoseConnectorBE(BlockPos pos, BlockState state) {
        return new HoseConnectorBlockEntity(HOSE_CONNECTOR_BE.get(), pos, state);
    }

    public static final DeferredHolder<Block, HoseNozzleBlock> HOSE_NOZZLE =
            BLOCKS.register("hose_nozzle", () -> new HoseNozzleBlock(machine()));

    public static final DeferredHolder<Item, BlockItem> HOSE_NOZZLE_ITEM =
            ITEMS.register("hose_nozzle", () -> new BlockItem(
                    HOSE_NOZZLE.get(), new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<HoseNozzleBlockEntity>> HOSE_NOZZLE_BE =
            BLOCK_ENTITIES.register("hose_nozzle", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createHoseNozzleBE, HOSE_NOZZLE.get()).build(null));

    static HoseNozzleBlockEntity createHoseNozzleBE(BlockPos pos, BlockState state) {
        return new HoseNozzleBlockEntity(HOSE_NOZZLE_BE.get(), pos, state);
    }

    // --------------------------------------------------------------- Create blocks

    /**
     * Gives Create's plough a block entity carrying the redstone lock that
     * {@code PloughWorldActor} reads. Create's blocks are registered before any block entity
     * type, so the plough block exists when this supplier runs.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PloughBlockEntity>> PLOUGH_BE =
            BLOCK_ENTITIES.register("plough", () -> BlockEntityType.Builder
                    .of(LoconauticsRegistries::createPloughBE, AllBlocks.MECHANICAL_PLOUGH.get()).build(null));

    /**
     * Only placed where Create's mechanical plough stands, since the type is bound to that one
     * block.
     */
    static PloughBlockEntity createPloughBE(BlockPos pos, BlockState state) {
        return new PloughBlockEntity(PLOUGH_BE.get(), pos, state);
    }

    // --------------------------------------------------------------- items

    /** Places a bogey of the {@link #BOGEY_CHOICE} it carries; a bare stack is Create's standard. */
    public static final DeferredHolder<Item, BogeyItem> BOGEY =
            ITEMS.register("bogey", () -> new BogeyItem(new Item.Properties().stacksTo(64)));

    /** Added to a boiler bogey, one wheel pair per item. */
    public static final DeferredHolder<Item, Item> TRAIN_WHEEL =
            ITEMS.register("train_wheel", () -> new Item(new Item.Properties().stacksTo(64)));

    /**
     * The boiler tubes, valve gear, and industrial iron sheet and rod are plain Item instances
     * with no behaviour of their own.
     */
    public static final DeferredHolder<Item, Item> BOILER_TUBES =
            ITEMS.register("boiler_tubes", () -> new Item(new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, Item> VALVE_GEAR =
            ITEMS.register("valve_gear", () -> new Item(new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, Item> INDUSTRIAL_IRON_SHEET =
            ITEMS.register("industrial_iron_sheet", () -> new Item(new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, Item> INDUSTRIAL_IRON_ROD =
            ITEMS.register("industrial_iron_rod", () -> new Item(new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, SteelCableItem> STEEL_CABLE =
            ITEMS.register("steel_cable", () -> new SteelCableItem(new Item.Properties().stacksTo(64)));

    public static final DeferredHolder<Item, HoseItem> HOSE =
            ITEMS.register("hose", () -> new HoseItem(new Item.Properties().stacksTo(64)));

    /** Each relocator carries its own stored train or consist, so they never stack. */
    public static final DeferredHolder<Item, CreativeTrainRelocatorItem> CREATIVE_TRAIN_RELOCATOR =
            ITEMS.register("creative_train_relocator",
                    () -> new CreativeTrainRelocatorItem(new Item.Properties().stacksTo(1)));

    // --------------------------------------------------------------- menus

    /**
     * Each client factory reads the block entity back from the buffer the server's
     * {@code sendToMenu} wrote; the server builds its menus from the block entity directly.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BoilerBogeyMenu>> BOILER_BOGEY_MENU =
            MENUS.register("boiler_bogey", () -> IMenuTypeExtension.create((id, inv, buf) ->
                    new BoilerBogeyMenu(LoconauticsRegistries.BOILER_BOGEY_MENU.get(), id, inv, buf)));

    /**
     * Registered like the boiler bogey menu: the factory reads its own holder, which is filled by
     * the time any menu opens.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<BearingAxleMenu>> BEARING_AXLE_MENU =
            MENUS.register("bearing_axle", () -> IMenuTypeExtension.create((id, inv, buf) ->
                    new BearingAxleMenu(LoconauticsRegistries.BEARING_AXLE_MENU.get(), id, inv, buf)));

    public static final DeferredHolder<MenuType<?>, MenuType<AnalogControllerMenu>> ANALOG_CONTROLLER_MENU =
            MENUS.register("analog_controller", () -> IMenuTypeExtension.create((id, inv, buf) ->
                    new AnalogControllerMenu(LoconauticsRegistries.ANALOG_CONTROLLER_MENU.get(), id, inv, buf)));

    /** A panel part's frequency and configuration menu. */
    public static final DeferredHolder<MenuType<?>, MenuType<PanelFrequencyMenu>> PANEL_FREQUENCY_MENU =
            MENUS.register("panel_frequency", () -> IMenuTypeExtension.create((id, inv, buf) ->
                    new PanelFrequencyMenu(LoconauticsRegistries.PANEL_FREQUENCY_MENU.get(), id, inv, buf)));

    // --------------------------------------------------------------- particles

    /**
     * The options classes build their codecs from the type they are given, so each type hands
     * itself over.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<SmokeOptions>> SMOKE =
            PARTICLE_TYPES.register("smoke", () -> new ParticleType<SmokeOptions>(false) {
                // codec and streamCodec are abstract in ParticleType, so each particle type is an
                // anonymous subclass; passing false leaves the particle limiter in force.
                @Override
                public MapCodec<SmokeOptions> codec() {
                    return SmokeOptions.codec(this);
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, SmokeOptions> streamCodec() {
                    return SmokeOptions.streamCodec(this);
                }
            });

    /**
     * Same pattern as SMOKE, with the codecs built by HoseSprayOptions from this type.
     */
    public static final DeferredHolder<ParticleType<?>, ParticleType<HoseSprayOptions>> HOSE_WATER_SPRAY =
            PARTICLE_TYPES.register("hose_water_spray", () -> new ParticleType<HoseSprayOptions>(false) {
                @Override
                public MapCodec<HoseSprayOptions> codec() {
                    return HoseSprayOptions.codec(this);
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, HoseSprayOptions> streamCodec() {
                    return HoseSprayOptions.streamCodec(this);
                }
            });

    // --------------------------------------------------------------- item data components

    /**
     * Every component is saved with the stack and synced to clients, which draw the bound
     * targets' tooltips, foil and previews from them.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BogeyChoice>> BOGEY_CHOICE =
            DATA_COMPONENTS.register("bogey_choice", () -> DataComponentType.<BogeyChoice>builder()
                    .persistent(BogeyChoice.CODEC)
                    .networkSynchronized(BogeyChoice.STREAM_CODEC)
                    .build());

    /** The first holder clicked with a steel cable or hose, until the second click. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> STEEL_CABLE_FIRST_CONNECTION =
            blockPosComponent("steel_cable_first_connection");

    /** The bearing a signal item was bookmarked on, bound when the signal is placed. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> TURNTABLE_SIGNAL_TARGET =
            blockPosComponent("turntable_signal_target");

    /** Id of the block a panel part item was bound to, shown in its tooltip. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ResourceLocation>> BOUND_BLOCK =
            DATA_COMPONENTS.register("bound_block", () -> DataComponentType.<ResourceLocation>builder()
                    .persistent(ResourceLocation.CODEC)
                    .networkSynchronized(ResourceLocation.STREAM_CODEC)
                    .build());

    /**
     * The button, lever, switch and valve targets are separate component types, so one stack can
     * carry any of them without one overwriting another.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> BUTTON_TARGET =
            blockPosComponent("button_target");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> LEVER_TARGET =
            blockPosComponent("lever_target");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> SWITCH_TARGET =
            blockPosComponent("switch_target");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> VALVE_TARGET =
            blockPosComponent("valve_target");

    /** The firebox, engine or tank a locomotive gauge reads from. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> LOCOMOTIVE_GAUGE_TARGET =
            blockPosComponent("locomotive_gauge_target");

    /**
     * Saved and synced with GaugeMetric's own codec and stream codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<GaugeMetric>> LOCOMOTIVE_GAUGE_METRIC =
            DATA_COMPONENTS.register("locomotive_gauge_metric", () -> DataComponentType.<GaugeMetric>builder()
                    .persistent(GaugeMetric.CODEC)
                    .networkSynchronized(GaugeMetric.STREAM_CODEC)
                    .build());

    /**
     * One helper for every BlockPos component: saved with BlockPos.CODEC and synced with
     * BlockPos.STREAM_CODEC. Each call registers a new type, so every name passed in must be
     * unique within DATA_COMPONENTS.
     */
    private static DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> blockPosComponent(String name) {
        return DATA_COMPONENTS.register(name, () -> DataComponentType.<BlockPos>builder()
                .persistent(BlockPos.CODEC)
                .networkSynchronized(BlockPos.STREAM_CODEC)
                .build());
    }

    // --------------------------------------------------------------- creative tab

    /**
     * The top row and the section rows are left blank by {@code CreativeTabBannerRowMixin}, which
     * lays the listed items out for the banners.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> LOCONAUTICS_TAB =
            CREATIVE_TABS.register("loconautics", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.loconautics"))
                    .icon(() -> new ItemStack(BEARING_AXLE_ITEM.get()))
                    .displayItems((parameters, output) -> fillTab(output))
                    .build());

    /**
     * The order matters to the section banners: a section's label row goes in front of its first
     * item ({@code CreativeSections}), so everything after the red ribbed firebox reads as
     * boilerworks and everything after the red engine as dieselworks. Of each colour family only
     * the tab colour is shown in the tab; the other colours are found by search or the variant
     * picker.
     */
    private static void fillTab(CreativeModeTab.Output output) {
        // Running gear and drive.
        show(output, BOGEY.get());
        // Everything added with show appears in both the tab and search, unless its feature is
        // disabled.
        show(output, BEARING_AXLE_ITEM.get());
        show(output, TRANSMISSION_ITEM.get());
        // Only the controller in TAB_COLOR appears in the tab at this point; its other colours are
        // added to search here too, keeping their place in the order.
        showColors(output, AnalogControllerBlocks.CONTROLLER_ITEMS, AnalogControllerBlocks.TAB_COLOR);
        show(output, HANDBRAKE_ITEM.get());
        // Cab controls.
        showColors(output, DashboardBlocks.DASHBOARD_ITEMS, DashboardBlocks.TAB_COLOR);
        // These gauge items come from BoilerBlocks but are listed with the cab controls, ahead of
        // the boilerworks section.
        show(output, BoilerBlocks.LOCOMOTIVE_GAUGE_ITEM.get());
        show(output, BoilerBlocks.VALVE_ITEM.get());
        show(output, BoilerBlocks.GAUGE_BUTTON_ITEM.get());
        show(output, BoilerBlocks.GAUGE_LEVER_ITEM.get());
        show(output, BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        // Car ends and couplers.
        show(output, KNUCKLE_ITEM.get());
        show(output, SCREW_LINK_ITEM.get());
        showColors(output, BufferBlocks.BUFFER_ITEMS, BufferBlocks.TAB_COLOR);
        show(output, COPYCAT_HEADSTOCK_ITEM.get());
        show(output, TURNTABLE_BEARING_ITEM.get());
        // Cables and hoses.
        show(output, STEEL_CABLE.get());
        show(output, HOSE.get());
        show(output, HOSE_WINCH_ITEM.get());
        show(output, HOSE_CONNECTOR_ITEM.get());
        show(output, HOSE_NOZZLE_ITEM.get());
        show(output, FLUID_HATCH_ITEM.get());
        // Crew. The goggles have no tab colour of their own and follow the hats.
        showColors(output, ConductorsHats.HATS, ConductorsHats.TAB_COLOR);
        showColors(output, ConductorsGoggles.GOGGLES, ConductorsHats.TAB_COLOR);
        show(output, CREATIVE_TRAIN_RELOCATOR.get());

        // Boilerworks, opened by the default firebox.
        BoilerBlocks.forEachFireboxItem((item, isDefault) -> add(output, item, isDefault));
        // Like the fireboxes, bodies report which variant is the default; only that one is shown
        // in the tab, and the others still go to search at this place in the order.
        BoilerBlocks.forEachBodyItem((item, isDefault) -> add(output, item, isDefault));
        // Registered in this class but listed among the boiler parts.
        show(output, SMOKESTACK_ITEM.get());
        show(output, BoilerBlocks.STEAM_TAKEOFF_ITEM.get());
        show(output, BoilerBlocks.SMART_SAFETY_VALVE_ITEM.get());
        show(output, BoilerBlocks.FIREBOX_STOCKER_ITEM.get());
        show(output, BoilerBlocks.BOILER_BOGEY_ITEM.get());
        show(output, TRAIN_WHEEL.get());
        show(output, BOILER_TUBES.get());
        show(output, VALVE_GEAR.get());

        // Dieselworks, opened by the tab-colour engine, with its fuel and the industrial fluid
        // blocks that carry it.
        showColors(output, SmallEngineBlocks.ENGINE_ITEMS, SmallEngineBlocks.TAB_COLOR);
        show(output, CeriseneBlocks.RAW_CERISENE.get());
        show(output, CeriseneBlocks.CERISENE_BLOCK_ITEM.get());
        show(output, CeriseneBlocks.CERISENE_BUCKET.get());
        show(output, INDUSTRIAL_IRON_SHEET.get());
        show(output, INDUSTRIAL_IRON_ROD.get());
        show(output, IndustrialBlocks.PIPE_ITEM.get());
        show(output, IndustrialBlocks.SMART_PIPE_ITEM.get());
        show(output, IndustrialBlocks.PUMP_ITEM.get());
        show(output, IndustrialBlocks.VALVE_ITEM.get());
        // The last entry, so anything appended after the tank would also read as dieselworks.
        show(output, IndustrialBlocks.TANK_ITEM.get());
    }

    /**
     * Shorthand for one item shown in the tab and search, still subject to the experimental filter
     * in add.
     */
    private static void show(CreativeModeTab.Output output, Item item) {
        add(output, item, true);
    }

    /** Every colour goes to search; only {@code tabColor} is shown in the tab itself. */
    private static void showColors(CreativeModeTab.Output output,
            Map<DyeColor, ? extends DeferredHolder<Item, ? extends Item>> byColor, DyeColor tabColor) {
        // Example: with RED and BLUE in byColor and tabColor RED, RED goes to the tab and search
        // and BLUE to search only. A tabColor absent from the map leaves the whole family out of
        // the tab.
        byColor.forEach((color, holder) -> add(output, holder.get(), color == tabColor));
    }

    /**
     * Items of a disabled experimental feature are left out of both the tab and search, so
     * nothing of that feature can be picked from the creative inventory.
     */
    private static void add(CreativeModeTab.Output output, Item item, boolean inTab) {
        // Evaluated each time the tab's contents are built, not once at registration.
        if (ExperimentalFeature.disabled(item)) return;
        // PARENT_AND_SEARCH_TABS puts the item in the tab and in search; SEARCH_TAB_ONLY puts it
        // in search alone.
        output.accept(item, inTab
                ? CreativeModeTab.TabVisibility.PARENT_AND_SEARCH_TABS
                : CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY);
    }

    /**
     * Must be called with the mod event bus before any registry event fires, which is why it runs
     * first in the mod constructor.
     */
    public static void register(IEventBus modEventBus) {
        // Each call attaches a register's listener to the mod bus. Entries the *Blocks classes add
        // after these calls still count, since a DeferredRegister accepts entries until its
        // registry event fires.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        DATA_COMPONENTS.register(modEventBus);
        CREATIVE_TABS.register(modEventBus);
        // Nothing else loads AnalogControllerBlocks before the registry events, and it has no
        // init(). Reading its map loads the class now, which queues its blocks, items and block
        // entity type; loaded any later (by the tab or a ponder scene) it would throw.
        AnalogControllerBlocks.CONTROLLERS.size();
    }
}
