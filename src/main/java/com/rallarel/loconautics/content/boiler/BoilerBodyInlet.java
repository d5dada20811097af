/*
 * Exposes a boiler body block as a one-tank fluid handler whose tank is the water tank of the
 * firebox that controls the body. Every query and fill first resolves that firebox through
 * controller(), which keeps the position found by BoilerLookup. When no usable firebox is found,
 * the inlet reports an empty tank of capacity zero and accepts nothing. Both drain methods always
 * return empty.
 */
package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A fill-only water inlet on a boiler body, forwarding to the controlling firebox's water tank.
 */
public final class BoilerBodyInlet implements IFluidHandler {

    private static final int CACHE_TICKS = 20;

    private final Level level;
    private final BlockPos pos;
    @Nullable private BlockPos cachedController;
    /**
     * Game time of the last lookup; the first call always looks up, because cachedController
     * starts null.
     */
    private long cachedAt = Long.MIN_VALUE;

    public BoilerBodyInlet(Level level, BlockPos pos) {
        this.level = level;
        // Kept immutable, since this position is the key for every later controller lookup.
        this.pos = pos.immutable();
    }

    /**
     * The controlling firebox, server side only. Its position is looked up again every
     * {@link #CACHE_TICKS} ticks or when the cached one no longer holds a firebox.
     */
    @Nullable
    private FireboxBlockEntity controller() {
        if (level.isClientSide) return null;
        long now = level.getGameTime();
        if (cachedController == null || now - cachedAt >= CACHE_TICKS
                || !(level.getBlockEntity(cachedController) instanceof FireboxBlockEntity)) {
            // A null result is retried on the next call, as the null check forces a new lookup; a
            // position found at tick 100 is reused through tick 119 and looked up again at 120.
            cachedController = BoilerLookup.controllerPos(level, pos);
            cachedAt = now;
        }
        // A firebox whose water tank has zero capacity counts as no controller, so the inlet stays
        // closed to it.
        return cachedController != null
                && level.getBlockEntity(cachedController) instanceof FireboxBlockEntity be
                && be.getWaterTank().getCapacity() > 0 ? be : null;
    }

    @Override
    public int getTanks() {
        // The single tank is the firebox's tank, so the other methods ignore the tank index.
        return 1;
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        FireboxBlockEntity firebox = controller();
        return firebox == null ? FluidStack.EMPTY : firebox.getWaterTank().getFluid();
    }

    @Override
    public int getTankCapacity(int tank) {
        FireboxBlockEntity firebox = controller();
        return firebox == null ? 0 : firebox.getWaterTank().getCapacity();
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return stack.getFluid() == Fluids.WATER && controller() != null;
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        FireboxBlockEntity firebox = controller();
        // The simulate or execute action is passed through unchanged, and the firebox's own hose
        // rule decides how much is taken.
        return firebox == null ? 0 : firebox.fillFromHose(resource, action);
    }

    /** Nothing can be drained through the inlet. */
    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return FluidStack.EMPTY;
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return FluidStack.EMPTY;
    }
}
