// Stand-in for Simulated: dev.simulated_team.simulated.index.SimBlocks, the blocks the mod reads.
package dev.simulated_team.simulated.index;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlock;
import java.util.function.Supplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class SimBlocks {
    /** A block made on first use. */
    public static final class Entry<T extends Block> implements Supplier<T> {
        private final Supplier<T> factory;
        private T block;

        private Entry(Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public synchronized T get() {
            if (this.block == null) this.block = this.factory.get();
            return this.block;
        }

        public BlockState getDefaultState() {
            return this.get().defaultBlockState();
        }
    }

    public static final Entry<SwivelBearingPlateBlock> SWIVEL_BEARING_LINK_BLOCK = new Entry<>(() -> new SwivelBearingPlateBlock(BlockBehaviour.Properties.of()));

    private SimBlocks() {
    }
}
