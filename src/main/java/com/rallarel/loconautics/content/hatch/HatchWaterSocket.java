package com.rallarel.loconautics.content.hatch;

import com.rallarel.loconautics.common.dock.HorizontalDockPoint;
import com.rallarel.loconautics.content.boiler.slant.SlantFrame;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;

import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Quaternionf;

/**
 * The dock-and-feed core of a boiler hatch, shared by
 * {@link FluidHatchBlockEntity} and {@link HullsteelSocketBridge}. Dock point,
 * orientation and water handling are all derived from the hatch state read
 * live through the supplied getters.
 */
public final class HatchWaterSocket {

    private final BlockEntity physical;
    private final Supplier<Direction> facing;
    private final BooleanSupplier raised;
    private final DoubleSupplier dockSeatOffset;
    private final FluidTank tank;
    private final Supplier<SlantSide> slant;

    // While a handler lookup is in flight, re-entrant lookups get the local
    // tank instead of recursing.
    private boolean resolving;

    /**
     * No slant: the slant getter always returns SlantSide.NONE.
     */
    public HatchWaterSocket(BlockEntity physical, Supplier<Direction> facing, BooleanSupplier raised,
                            DoubleSupplier dockSeatOffset, FluidTank tank) {
        this(physical, facing, raised, dockSeatOffset, tank, () -> SlantSide.NONE);
    }

    /** Slant-aware: {@code slant} is read live, like {@code facing}. */
    public HatchWaterSocket(BlockEntity physical, Supplier<Direction> facing, BooleanSupplier raised,
                            DoubleSupplier dockSeatOffset, FluidTank tank, Supplier<SlantSide> slant) {
        this.physical = physical;
        this.facing = facing;
        this.raised = raised;
        this.dockSeatOffset = dockSeatOffset;
        this.tank = tank;
        this.slant = slant;
    }

    /**
     * The seat is on the face opposite facing, the direction the hatch feeds into.
     */
    private Direction dockFace() {
        return this.facing.get().getOpposite();
    }

    // -- dock decisions ----------------------------------------------------

    /** Dock point in the block-local frame. */
    public Vec3 dockAnchorLocal() {
        // Example: seat offset 0.1875 on a raised hatch gives 0.6875 out from the dock face.
        double out = this.dockSeatOffset.getAsDouble() + (this.raised.getAsBoolean() ? 0.5 : 0.0);
        Vec3 flat = HorizontalDockPoint.anchorLocal(this.physical, this.dockFace(), out);
        SlantSide side = this.slant.get();
        if (!side.isSlanted()) return flat;
        // A slanted dock point leans with the mount, rotated about the block's corner.
        Vec3 corner = Vec3.atLowerCornerOf(this.physical.getBlockPos());
        return corner.add(SlantFrame.of(side).toMount(flat.subtract(corner)));
    }

    /** Dock point in world space. */
    public Vec3 getDockPoint() {
        return HorizontalDockPoint.worldPoint(this.physical, this.dockAnchorLocal());
    }

    /** Dock orientation, tilted with the mount when slanted. */
    public Quaterniond getDockOrientation() {
        Quaterniond flat = HorizontalDockPoint.orientation(this.dockFace());
        SlantSide side = this.slant.get();
        if (!side.isSlanted()) return flat;
        // Applies the flat orientation first and the slant turn after it. The float rotation is
        // widened to double.
        Quaternionf turn = SlantFrame.of(side).partToMount().getNormalizedRotation(new Quaternionf());
        return new Quaterniond(turn.x, turn.y, turn.z, turn.w).mul(flat);
    }

    // -- feed chain ----------------------------------------------------------

    /**
     * The fluid handler downstream of the hatch, or the hatch's own tank if
     * there is none. Null on the client.
     */
    public @Nullable IFluidHandler getDockedFluidHandler() {
        // On the client this returns null, so waterTarget and every water method fall back to the
        // local tank.
        if (this.physical.getLevel() == null || this.physical.getLevel().isClientSide) return null;
        // Re-entrancy guard: the downstream lookup may query this hatch again.
        if (this.resolving) return this.tank;
        Direction into = this.facing.get();
        // Reset in finally, so an exception during the lookup can't leave every later call stuck
        // on the local tank.
        this.resolving = true;
        try {
            IFluidHandler downstream = this.physical.getLevel()
                    .getCapability(Capabilities.FluidHandler.BLOCK, this.downstreamPos(into), into.getOpposite());
            return downstream != null ? downstream : this.tank;
        } finally {
            this.resolving = false;
        }
    }

    /** Where the feed points: a slanted hatch feeds the block below, against
     *  its lean; everything else feeds straight into its facing. */
    private BlockPos downstreamPos(Direction into) {
        SlantSide side = this.slant.get();
        // Example: a slant leaning NORTH feeds the block one south and one down.
        return side.isSlanted()
                ? this.physical.getBlockPos().relative(side.lean().getOpposite()).below()
                : this.physical.getBlockPos().relative(into);
    }

    /** The water target — the downstream handler, else the socket's own tank. */
    private IFluidHandler waterTarget() {
        IFluidHandler handler = this.getDockedFluidHandler();
        return handler != null ? handler : this.tank;
    }

    // -- water ---------------------------------------------------------------

    public int getWaterAmount() {
        IFluidHandler handler = this.waterTarget();
        int total = 0;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack stack = handler.getFluidInTank(i);
            if (stack.getFluid() == Fluids.WATER) total += stack.getAmount();
        }
        return total;
    }

    public int getWaterCapacity() {
        // Counts tanks holding water, and empty tanks that would accept it;
        // tanks holding other fluids don't count.
        IFluidHandler handler = this.waterTarget();
        int total = 0;
        for (int i = 0; i < handler.getTanks(); i++) {
            FluidStack stack = handler.getFluidInTank(i);
            if (stack.getFluid() == Fluids.WATER) {
                total += handler.getTankCapacity(i);
            } else if (stack.isEmpty() && handler.isFluidValid(i, new FluidStack(Fluids.WATER, 1))) {
                total += handler.getTankCapacity(i);
            }
        }
        return total;
    }

    public int drawWater(int millibuckets) {
        // Zero or negative requests return 0 without touching the handler.
        if (millibuckets <= 0) return 0;
        // Returns what was actually drained, which can be less than requested.
        return this.waterTarget()
                .drain(new FluidStack(Fluids.WATER, millibuckets), IFluidHandler.FluidAction.EXECUTE)
                .getAmount();
    }

    public void returnWater(int millibuckets) {
        if (millibuckets <= 0) return;
        // The amount fill accepts is not passed back to the caller.
        this.waterTarget()
                .fill(new FluidStack(Fluids.WATER, millibuckets), IFluidHandler.FluidAction.EXECUTE);
    }
}
