// Stand-in for NeoForge: net.neoforged.neoforge.fluids.BaseFlowingFluid.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import org.jetbrains.annotations.Nullable;

/** A fluid whose type, source, flowing form, bucket and block come from registry suppliers. */
public abstract class BaseFlowingFluid extends FlowingFluid {
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> source;
    private final Supplier<? extends Fluid> flowing;
    private final Supplier<? extends Item> bucket;
    private final Supplier<? extends LiquidBlock> block;

    protected BaseFlowingFluid(Properties properties) {
        this.fluidType = properties.fluidType;
        this.source = properties.source;
        this.flowing = properties.flowing;
        this.bucket = properties.bucket;
        this.block = properties.block;
    }

    @Override
    public FluidType getFluidType() {
        return fluidType.get();
    }

    @Override
    public Fluid getSource() {
        return source.get();
    }

    @Override
    public Fluid getFlowing() {
        return flowing.get();
    }

    /** The bucket that holds this fluid, or null if it has none. */
    public @Nullable Item getBucket() {
        return bucket == null ? null : bucket.get();
    }

    /** The placed block: the liquid block at the level matching the amount (0 for a source). */
    @Override
    protected BlockState createLegacyState(FluidState state) {
        if (block == null) {
            return Blocks.AIR.defaultBlockState();
        }
        // Vanilla's legacy level is 8 minus min(amount, 8), plus 8 when falling. Here falling is
        // ignored, and max(1, …) turns a flowing amount of 8 into level 1 where vanilla gives 0.
        int level = state.isSource() ? 0 : Math.max(1, 8 - state.getAmount());
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, level);
    }

    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        @Override
        public boolean isSource(FluidState state) {
            return true;
        }
    }

    public static class Flowing extends BaseFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }
    }

    /**
     * Only the bucket and block can be set here, while NeoForge's Properties also sets slope find
     * distance, level decrease per block, tick rate and explosion resistance.
     */
    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> source;
        private final Supplier<? extends Fluid> flowing;
        private Supplier<? extends Item> bucket;
        private Supplier<? extends LiquidBlock> block;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> source, Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.source = source;
            this.flowing = flowing;
        }

        public Properties bucket(Supplier<? extends Item> bucket) {
            this.bucket = bucket;
            return this;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            this.block = block;
            return this;
        }
    }
}
