// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.portable_engine.PortableEngineBlockEntity, a furnace engine that burns fuel for rotation.
package dev.simulated_team.simulated.content.blocks.portable_engine;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PortableEngineBlockEntity extends GeneratingKineticBlockEntity {
    /** RPM while burning. */
    private static final float BURNING_SPEED = 64f;

    public boolean openHatchOverride;
    public int hatchOpenTime;
    public int lastHatchOpenTime;
    private int currentBurnTime;
    private int totalBurnTime;
    private boolean currentFuelInfinite;

    public PortableEngineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void tick() {
        super.tick();
        if (!this.currentFuelInfinite && this.currentBurnTime > 0 && --this.currentBurnTime == 0) this.updateGeneratedRotation();
    }

    @Override
    public float getGeneratedSpeed() {
        return this.currentFuelInfinite || this.currentBurnTime > 0 ? BURNING_SPEED : 0f;
    }

    /** Ticks of burning left on the current fuel. */
    public int getCurrentBurnTime() {
        return this.currentBurnTime;
    }

    /** Ticks the current fuel burned for when it was put in. */
    public int getTotalBurnTime() {
        return this.totalBurnTime;
    }

    public boolean isCurrentFuelInfinite() {
        return this.currentFuelInfinite;
    }

    public void setCurrentBurnTime(int ticks) {
        this.currentBurnTime = ticks;
        this.totalBurnTime = ticks;
        this.updateGeneratedRotation();
    }
}
