// Stand-in for Simulated: dev.simulated_team.simulated.index.SimBlocks, the blocks the mod reads and places, all registered when the class loads.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlock;
import dev.simulated_team.simulated.content.blocks.handle.HandleBlock;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlock;
import dev.simulated_team.simulated.content.blocks.plunger_launcher.PlungerLauncherBlock;
import dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlock;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlock;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlock;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.SwivelBearingBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class SimBlocks {
    /** A block made from default properties on first use and registered under its id, with its item when it has one. */
    public static final class Entry<T extends Block> implements Supplier<T> {
        private final ResourceLocation id;
        private final Function<BlockBehaviour.Properties, T> factory;
        private final boolean withItem;
        private T block;

        private Entry(String path, Function<BlockBehaviour.Properties, T> factory) {
            this(path, factory, false);
        }

        private Entry(String path, Function<BlockBehaviour.Properties, T> factory, boolean withItem) {
            this.id = ResourceLocation.fromNamespaceAndPath("simulated", path);
            this.factory = factory;
            this.withItem = withItem;
        }

        @Override
        public synchronized T get() {
            if (this.block == null) {
                // Every block here is made from bare default properties and registered directly,
                // either on first get() or when the class loads, not during NeoForge's registry
                // events; vanilla's registry throws on register once it is frozen.
                this.block = Registry.register(BuiltInRegistries.BLOCK, this.id, this.factory.apply(BlockBehaviour.Properties.of()));
                if (this.withItem) {
                    BlockItem item = new BlockItem(this.block, new Item.Properties());
                    item.registerBlocks(Item.BY_BLOCK, item);
                    Registry.register(BuiltInRegistries.ITEM, this.id, item);
                }
            }
            return this.block;
        }

        public BlockState getDefaultState() {
            return this.get().defaultBlockState();
        }
    }

    public static final Entry<DockingConnectorBlock> DOCKING_CONNECTOR = new Entry<>("docking_connector", DockingConnectorBlock::new, true);
    public static final Entry<SwivelBearingPlateBlock> SWIVEL_BEARING_LINK_BLOCK = new Entry<>("swivel_bearing_link_block", SwivelBearingPlateBlock::new);
    public static final Entry<RopeWinchBlock> ROPE_WINCH = new Entry<>("rope_winch", RopeWinchBlock::new);
    public static final Entry<SpringBlock> SPRING = new Entry<>("spring", SpringBlock::new);
    public static final Entry<HandleBlock> HANDLE = new Entry<>("handle", HandleBlock::new);
    /** Placed by the merging glue packet; it has no block item. */
    public static final Entry<MergingGlueBlock> MERGING_GLUE = new Entry<>("merging_glue", MergingGlueBlock::new);
    public static final Entry<PortableEngineBlock> RED_PORTABLE_ENGINE = new Entry<>("red_portable_engine", PortableEngineBlock::new, true);
    public static final Entry<SwivelBearingBlock> SWIVEL_BEARING = new Entry<>("swivel_bearing", SwivelBearingBlock::new, true);
    public static final Entry<RopeConnectorBlock> ROPE_CONNECTOR = new Entry<>("rope_connector", RopeConnectorBlock::new, true);
    public static final Entry<PlungerLauncherBlock> PLUNGER_LAUNCHER = new Entry<>("plunger_launcher", PlungerLauncherBlock::new, true);

    static {
        // Simulated registers its blocks (and their items) with the registry events, as Create's AllBlocks does.
        for (Entry<?> entry : List.of(DOCKING_CONNECTOR, SWIVEL_BEARING_LINK_BLOCK, ROPE_WINCH, SPRING, HANDLE, MERGING_GLUE, RED_PORTABLE_ENGINE,
                SWIVEL_BEARING, ROPE_CONNECTOR, PLUNGER_LAUNCHER))
            entry.get();
    }

    private SimBlocks() {
    }
}
