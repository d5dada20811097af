// Stand-in for Create: com.simibubi.create.AllBlocks.
package com.simibubi.create;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlock;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsBlock;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterBlock;
import com.simibubi.create.content.contraptions.actors.plough.PloughBlock;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlock;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;
import com.simibubi.create.content.decoration.steamWhistle.WhistleExtenderBlock;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.tank.FluidTankBlock;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlock;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.content.logistics.depot.DepotBlock;
import com.simibubi.create.content.kinetics.waterwheel.WaterWheelBlock;
import com.simibubi.create.content.kinetics.simpleRelays.AbstractSimpleShaftBlock;
import com.simibubi.create.content.kinetics.simpleRelays.CogwheelBlockItem;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.simibubi.create.content.logistics.packagePort.PackagePortItem;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlock;
import com.simibubi.create.content.redstone.nixieTube.NixieTubeBlock;
import com.simibubi.create.content.trains.bogey.BogeySizes;
import com.simibubi.create.content.trains.bogey.StandardBogeyBlock;
import com.simibubi.create.content.trains.signal.SignalBlock;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockItem;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackTargetingBlockItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Create blocks the mod reads, each made and registered (with its block item) when the class
 * loads: at the start, when the mod's registration first names one of them.
 */
public class AllBlocks {
    private static final List<Entry<?>> ALL = new ArrayList<>();

    public static final Entry<TrackBlock> TRACK =
        new Entry<>("track", p -> new TrackBlock(p, TrackMaterial.ANDESITE), TrackBlockItem::new);
    public static final Entry<StationBlock> TRACK_STATION = new Entry<>("track_station", StationBlock::new, TrackTargetingBlockItem::new);
    public static final Entry<SignalBlock> TRACK_SIGNAL = new Entry<>("track_signal", SignalBlock::new, TrackTargetingBlockItem::new);
    public static final Entry<StandardBogeyBlock> SMALL_BOGEY =
        new Entry<>("small_bogey", p -> new StandardBogeyBlock(p, BogeySizes.SMALL));
    public static final Entry<StandardBogeyBlock> LARGE_BOGEY =
        new Entry<>("large_bogey", p -> new StandardBogeyBlock(p, BogeySizes.LARGE));
    /**
     * A plain Block here; in Create, railway casing, the powered shaft, rope and the haunted bell
     * each have their own block class.
     */
    public static final Entry<Block> RAILWAY_CASING = new Entry<>("railway_casing", Block::new);
    public static final Entry<ControlsBlock> TRAIN_CONTROLS = new Entry<>("controls", ControlsBlock::new);
    public static final Entry<ShaftBlock> SHAFT = new Entry<>("shaft", ShaftBlock::new);
    /**
     * Both cogwheel sizes use the local CogBlock here, while Create uses its own cogwheel block
     * class for them.
     */
    public static final Entry<CogBlock> COGWHEEL =
        new Entry<>("cogwheel", p -> new CogBlock(p, false), CogwheelBlockItem::new);
    public static final Entry<CogBlock> LARGE_COGWHEEL =
        new Entry<>("large_cogwheel", p -> new CogBlock(p, true), CogwheelBlockItem::new);
    public static final Entry<Block> POWERED_SHAFT = new Entry<>("powered_shaft", Block::new);
    public static final Entry<CreativeMotorBlock> CREATIVE_MOTOR = new Entry<>("creative_motor", CreativeMotorBlock::new);
    public static final Entry<WaterWheelBlock> WATER_WHEEL = new Entry<>("water_wheel", WaterWheelBlock::new);
    public static final Entry<FluidPipeBlock> FLUID_PIPE = new Entry<>("fluid_pipe", FluidPipeBlock::new);
    public static final Entry<SawBlock> MECHANICAL_SAW = new Entry<>("mechanical_saw", SawBlock::new);
    public static final Entry<PumpBlock> MECHANICAL_PUMP = new Entry<>("mechanical_pump", PumpBlock::new);
    public static final Entry<FluidTankBlock> FLUID_TANK = new Entry<>("fluid_tank", FluidTankBlock::new);
    public static final Entry<WhistleBlock> STEAM_WHISTLE = new Entry<>("steam_whistle", WhistleBlock::new);
    public static final Entry<WhistleExtenderBlock> STEAM_WHISTLE_EXTENSION =
        new Entry<>("steam_whistle_extension", WhistleExtenderBlock::new);
    public static final Entry<BlazeBurnerBlock> BLAZE_BURNER = new Entry<>("blaze_burner", BlazeBurnerBlock::new);
    public static final Entry<RedstoneLinkBlock> REDSTONE_LINK = new Entry<>("redstone_link", RedstoneLinkBlock::new);
    public static final Entry<StickerBlock> STICKER = new Entry<>("sticker", StickerBlock::new);
    public static final Entry<HarvesterBlock> MECHANICAL_HARVESTER = new Entry<>("mechanical_harvester", HarvesterBlock::new);
    public static final Entry<ContraptionControlsBlock> CONTRAPTION_CONTROLS = new Entry<>("contraption_controls", ContraptionControlsBlock::new);
    public static final Entry<PloughBlock> MECHANICAL_PLOUGH = new Entry<>("mechanical_plough", PloughBlock::new);
    public static final Entry<Block> COPYCAT_BASE = new Entry<>("copycat_base", Block::new);
    public static final Entry<Block> ROPE = new Entry<>("rope", Block::new);
    public static final Entry<Block> HAUNTED_BELL = new Entry<>("haunted_bell", Block::new);
    public static final Entry<NixieTubeBlock> ORANGE_NIXIE_TUBE = new Entry<>("nixie_tube", NixieTubeBlock::new);
    public static final Entry<RollerBlock> MECHANICAL_ROLLER = new Entry<>("mechanical_roller", RollerBlock::new);
    public static final Entry<MechanicalPressBlock> MECHANICAL_PRESS = new Entry<>("mechanical_press", MechanicalPressBlock::new);
    public static final Entry<DepotBlock> DEPOT = new Entry<>("depot", DepotBlock::new);
    public static final Entry<PortableStorageInterfaceBlock> PORTABLE_STORAGE_INTERFACE =
        new Entry<>("portable_storage_interface", p -> new PortableStorageInterfaceBlock(p, false));
    public static final Entry<PortableStorageInterfaceBlock> PORTABLE_FLUID_INTERFACE =
        new Entry<>("portable_fluid_interface", p -> new PortableStorageInterfaceBlock(p, true));
    public static final DyedBlockList<PostboxBlock> PACKAGE_POSTBOXES = new DyedBlockList<>(
        color -> new Entry<>(color.getSerializedName() + "_postbox", PostboxBlock::new, PackagePortItem::new));

    static {
        // Every entry is made and registered as soon as AllBlocks loads, in the order declared;
        // Create registers its blocks during its registration events instead.
        ALL.forEach(Entry::get);
    }

    /** A block made from default properties and registered under its id, with its item, once AllBlocks has loaded. */
    public static class Entry<T extends Block> implements Supplier<T> {
        private final ResourceLocation id;
        private final Function<BlockBehaviour.Properties, T> factory;
        private final BiFunction<T, Item.Properties, BlockItem> itemFactory;
        private T block;

        public Entry(String path, Function<BlockBehaviour.Properties, T> factory) {
            this(path, factory, BlockItem::new);
        }

        public Entry(String path, Function<BlockBehaviour.Properties, T> factory,
                     BiFunction<T, Item.Properties, BlockItem> itemFactory) {
            this.id = Create.asResource(path);
            this.factory = factory;
            this.itemFactory = itemFactory;
            ALL.add(this);
        }

        @Override
        public T get() {
            if (block == null) {
                // Every block is made from default properties here, where Create gives each block
                // its own properties, such as strength and sound.
                block = Registry.register(BuiltInRegistries.BLOCK, id, factory.apply(BlockBehaviour.Properties.of()));
                BlockItem item = itemFactory.apply(block, new Item.Properties());
                item.registerBlocks(Item.BY_BLOCK, item);
                Registry.register(BuiltInRegistries.ITEM, id, item);
            }
            return block;
        }

        public ResourceLocation getId() {
            return id;
        }

        public BlockState getDefaultState() {
            return get().defaultBlockState();
        }

        public boolean has(BlockState state) {
            return state.is(get());
        }

        public Item asItem() {
            return get().asItem();
        }

        public ItemStack asStack() {
            return new ItemStack(get());
        }

        public ItemStack asStack(int count) {
            return new ItemStack(get(), count);
        }

        public boolean isIn(ItemStack stack) {
            return !stack.isEmpty() && stack.is(asItem());
        }
    }

    /** A dedicated cogwheel, small or large, turning around its axis. */
    public static class CogBlock extends AbstractSimpleShaftBlock implements ICogWheel {
        private final boolean large;

        public CogBlock(BlockBehaviour.Properties properties, boolean large) {
            super(properties);
            this.large = large;
        }

        @Override
        public boolean isLargeCog() {
            return large;
        }

        @Override
        public boolean isDedicatedCogWheel() {
            return true;
        }
    }

    /** One block per dye colour. */
    public static class DyedBlockList<T extends Block> {
        private final Map<DyeColor, Entry<T>> entries = new EnumMap<>(DyeColor.class);

        public DyedBlockList(Function<DyeColor, Entry<T>> filler) {
            for (DyeColor color : DyeColor.values())
                entries.put(color, filler.apply(color));
        }

        public Entry<T> get(DyeColor color) {
            return entries.get(color);
        }

        @SuppressWarnings("unchecked")
        public Entry<T>[] toArray() {
            return entries.values().toArray(new Entry[0]);
        }
    }
}
