// Stand-in for Create: com.simibubi.create.AllBlockEntityTypes.
package com.simibubi.create;

import java.util.function.Supplier;

import com.simibubi.create.content.contraptions.actors.contraptionControls.ContraptionControlsBlockEntity;
import com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity;
import com.simibubi.create.content.contraptions.actors.psi.PortableItemInterfaceBlockEntity;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;
import com.simibubi.create.content.contraptions.chassis.StickerBlockEntity;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlockEntity;
import com.simibubi.create.content.fluids.pipes.FluidPipeBlockEntity;
import com.simibubi.create.content.fluids.pipes.valve.FluidValveBlockEntity;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.motor.CreativeMotorBlockEntity;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.saw.SawBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import com.simibubi.create.content.logistics.packagePort.postbox.PostboxBlockEntity;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.redstone.link.RedstoneLinkBlockEntity;
import com.simibubi.create.content.trains.bogey.StandardBogeyBlockEntity;
import com.simibubi.create.content.trains.signal.SignalBlockEntity;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.content.trains.track.TrackBlockEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The Create block entity types the mod reads, each made and registered on first use. */
public class AllBlockEntityTypes {
    public static final Entry<TrackBlockEntity> TRACK = new Entry<>("track", TrackBlockEntity::new, AllBlocks.TRACK);
    public static final Entry<StationBlockEntity> TRACK_STATION = new Entry<>("track_station", StationBlockEntity::new, AllBlocks.TRACK_STATION);
    public static final Entry<SignalBlockEntity> TRACK_SIGNAL = new Entry<>("track_signal", SignalBlockEntity::new, AllBlocks.TRACK_SIGNAL);
    public static final Entry<StandardBogeyBlockEntity> BOGEY =
        new Entry<>("bogey", StandardBogeyBlockEntity::new, AllBlocks.SMALL_BOGEY, AllBlocks.LARGE_BOGEY);
    public static final Entry<BlazeBurnerBlockEntity> HEATER = new Entry<>("blaze_heater", BlazeBurnerBlockEntity::new, AllBlocks.BLAZE_BURNER);
    public static final Entry<WhistleBlockEntity> STEAM_WHISTLE = new Entry<>("steam_whistle", WhistleBlockEntity::new, AllBlocks.STEAM_WHISTLE);
    public static final Entry<RedstoneLinkBlockEntity> REDSTONE_LINK = new Entry<>("redstone_link", RedstoneLinkBlockEntity::new, AllBlocks.REDSTONE_LINK);
    public static final Entry<StickerBlockEntity> STICKER = new Entry<>("sticker", StickerBlockEntity::new, AllBlocks.STICKER);
    public static final Entry<ContraptionControlsBlockEntity> CONTRAPTION_CONTROLS = new Entry<>("contraption_controls",
            ContraptionControlsBlockEntity::new, AllBlocks.CONTRAPTION_CONTROLS);
    public static final Entry<KineticBlockEntity> SIMPLE_KINETIC = new Entry<>("simple_kinetic", KineticBlockEntity::new,
        AllBlocks.SHAFT, AllBlocks.COGWHEEL, AllBlocks.LARGE_COGWHEEL);
    public static final Entry<CreativeMotorBlockEntity> MOTOR = new Entry<>("motor", CreativeMotorBlockEntity::new, AllBlocks.CREATIVE_MOTOR);
    public static final Entry<RollerBlockEntity> MECHANICAL_ROLLER = new Entry<>("mechanical_roller", RollerBlockEntity::new,
        AllBlocks.MECHANICAL_ROLLER);
    public static final Entry<PortableItemInterfaceBlockEntity> PORTABLE_STORAGE_INTERFACE = new Entry<>(
        "portable_storage_interface", PortableItemInterfaceBlockEntity::new, AllBlocks.PORTABLE_STORAGE_INTERFACE);
    public static final Entry<PortableFluidInterfaceBlockEntity> PORTABLE_FLUID_INTERFACE = new Entry<>(
        "portable_fluid_interface", PortableFluidInterfaceBlockEntity::new, AllBlocks.PORTABLE_FLUID_INTERFACE);
    public static final Entry<SawBlockEntity> SAW = new Entry<>("saw", SawBlockEntity::new, AllBlocks.MECHANICAL_SAW);
    public static final Entry<MechanicalPressBlockEntity> MECHANICAL_PRESS = new Entry<>("mechanical_press", MechanicalPressBlockEntity::new,
        AllBlocks.MECHANICAL_PRESS);
    public static final Entry<DepotBlockEntity> DEPOT = new Entry<>("depot", DepotBlockEntity::new, AllBlocks.DEPOT);
    public static final Entry<PumpBlockEntity> MECHANICAL_PUMP = new Entry<>("mechanical_pump", PumpBlockEntity::new, AllBlocks.MECHANICAL_PUMP);
    /**
     * No valid blocks are listed for this type here, while Create ties it to its fluid valve
     * block. A validity check of any block state against this type therefore fails.
     */
    public static final Entry<FluidValveBlockEntity> FLUID_VALVE = new Entry<>("fluid_valve", FluidValveBlockEntity::new);
    public static final Entry<FluidPipeBlockEntity> FLUID_PIPE = new Entry<>("fluid_pipe", FluidPipeBlockEntity::new, AllBlocks.FLUID_PIPE);
    /**
     * Like the valve entry, this and the smart pipe entry below list no blocks, unlike Create,
     * which ties each to its own pipe block.
     */
    public static final Entry<FluidPipeBlockEntity> GLASS_FLUID_PIPE = new Entry<>("glass_fluid_pipe", FluidPipeBlockEntity::new);
    public static final Entry<FluidPipeBlockEntity> SMART_FLUID_PIPE = new Entry<>("smart_fluid_pipe", FluidPipeBlockEntity::new);
    public static final Entry<PostboxBlockEntity> PACKAGE_POSTBOX =
        new Entry<>("package_postbox", PostboxBlockEntity::new, AllBlocks.PACKAGE_POSTBOXES.toArray());

    /** A block entity type for the given blocks, made on first use. */
    public static class Entry<T extends BlockEntity> implements Supplier<BlockEntityType<T>> {
        private final String path;
        private final Factory<T> factory;
        private final Supplier<? extends Block>[] blocks;
        private BlockEntityType<T> type;

        @SafeVarargs
        public Entry(String path, Factory<T> factory, Supplier<? extends Block>... blocks) {
            this.path = path;
            this.factory = factory;
            this.blocks = blocks;
        }

        @Override
        public BlockEntityType<T> get() {
            // A type is built and registered only the first time get is called, so the blocks'
            // suppliers must already resolve by then. Create instead registers all of its block
            // entity types during the registry event at mod load, whether or not anything reads
            // them.
            if (type == null) {
                Block[] valid = new Block[blocks.length];
                for (int i = 0; i < blocks.length; i++)
                    valid[i] = blocks[i].get();
                type = BlockEntityType.Builder.<T>of((pos, state) -> factory == null ? null : factory.create(type, pos, state),
                    valid).build(null);
                Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, Create.asResource(path), type);
            }
            return type;
        }
    }

    /** Makes a block entity of a known type. */
    public interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state);
    }
}
