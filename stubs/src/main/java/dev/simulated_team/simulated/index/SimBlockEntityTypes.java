// Stand-in for Simulated: dev.simulated_team.simulated.index.SimBlockEntityTypes, its block entity types, each made and registered on first use.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlockEntity;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;
import dev.simulated_team.simulated.content.blocks.plunger_launcher.PlungerLauncherBlockEntity;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlockEntity;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlockEntity;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class SimBlockEntityTypes {
    /** Makes a block entity of a type at a position. */
    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        T create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** A block entity type for one block, made and registered on first use. */
    public static final class Entry<T extends BlockEntity> implements Supplier<BlockEntityType<T>> {
        private final String path;
        private final Factory<T> factory;
        private final Supplier<? extends Block> block;
        private BlockEntityType<T> type;

        private Entry(String path, Factory<T> factory, Supplier<? extends Block> block) {
            this.path = path;
            this.factory = factory;
            this.block = block;
        }

        @Override
        public synchronized BlockEntityType<T> get() {
            if (this.type == null) {
                // The type is built and registered on the first get(), not during NeoForge's
                // registry events as a mod's types are, and vanilla's registry throws if it is
                // already frozen by then. The factory lambda reads this.type only when a block
                // entity is made, which is after the assignment here.
                this.type = BlockEntityType.Builder.<T>of((pos, state) -> this.factory.create(this.type, pos, state), this.block.get()).build(null);
                Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("simulated", this.path), this.type);
            }
            return this.type;
        }
    }

    public static final Entry<DockingConnectorBlockEntity> DOCKING_CONNECTOR = new Entry<>("docking_connector", DockingConnectorBlockEntity::new, SimBlocks.DOCKING_CONNECTOR);
    public static final Entry<RopeWinchBlockEntity> ROPE_WINCH = new Entry<>("rope_winch", RopeWinchBlockEntity::new, SimBlocks.ROPE_WINCH);
    public static final Entry<SpringBlockEntity> SPRING = new Entry<>("spring", SpringBlockEntity::new, SimBlocks.SPRING);
    public static final Entry<HandleBlockEntity> HANDLE = new Entry<>("handle", HandleBlockEntity::new, SimBlocks.HANDLE);
    public static final Entry<MergingGlueBlockEntity> MERGING_GLUE = new Entry<>("merging_glue", MergingGlueBlockEntity::new, SimBlocks.MERGING_GLUE);
    public static final Entry<PortableEngineBlockEntity> PORTABLE_ENGINE = new Entry<>("portable_engine", PortableEngineBlockEntity::new, SimBlocks.RED_PORTABLE_ENGINE);
    public static final Entry<SwivelBearingBlockEntity> SWIVEL_BEARING = new Entry<>("swivel_bearing", SwivelBearingBlockEntity::new, SimBlocks.SWIVEL_BEARING);
    public static final Entry<SwivelBearingPlateBlockEntity> SWIVEL_BEARING_LINK_BLOCK = new Entry<>("swivel_bearing_link_block",
            SwivelBearingPlateBlockEntity::new, SimBlocks.SWIVEL_BEARING_LINK_BLOCK);
    public static final Entry<RopeConnectorBlockEntity> ROPE_CONNECTOR = new Entry<>("rope_connector", RopeConnectorBlockEntity::new, SimBlocks.ROPE_CONNECTOR);
    public static final Entry<PlungerLauncherBlockEntity> PLUNGER_LAUNCHER = new Entry<>("plunger_launcher", PlungerLauncherBlockEntity::new, SimBlocks.PLUNGER_LAUNCHER);

    private SimBlockEntityTypes() {
    }
}
