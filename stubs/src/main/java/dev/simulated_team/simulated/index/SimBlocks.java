// Stand-in for Simulated: dev.simulated_team.simulated.index.SimBlocks, the blocks the mod reads.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.handle.HandleBlock;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchBlock;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlock;
import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class SimBlocks {
    /** A block made from default properties on first use and registered under its id. */
    public static final class Entry<T extends Block> implements Supplier<T> {
        private final ResourceLocation id;
        private final Function<BlockBehaviour.Properties, T> factory;
        private T block;

        private Entry(String path, Function<BlockBehaviour.Properties, T> factory) {
            this.id = ResourceLocation.fromNamespaceAndPath("simulated", path);
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            if (this.block == null) this.block = Registry.register(BuiltInRegistries.BLOCK, this.id, this.factory.apply(BlockBehaviour.Properties.of()));
            return this.block;
        }

        public BlockState getDefaultState() {
            return this.get().defaultBlockState();
        }
    }

    public static final Entry<SwivelBearingPlateBlock> SWIVEL_BEARING_LINK_BLOCK = new Entry<>("swivel_bearing_link_block", SwivelBearingPlateBlock::new);
    public static final Entry<RopeWinchBlock> ROPE_WINCH = new Entry<>("rope_winch", RopeWinchBlock::new);
    public static final Entry<SpringBlock> SPRING = new Entry<>("spring", SpringBlock::new);
    public static final Entry<HandleBlock> HANDLE = new Entry<>("handle", HandleBlock::new);

    private SimBlocks() {
    }
}
