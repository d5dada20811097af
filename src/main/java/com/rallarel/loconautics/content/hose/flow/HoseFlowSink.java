package com.rallarel.loconautics.content.hose.flow;

import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A {@link IFluidHandler} view of a fluid end that tells the {@link HoseFlowTracker} every time fluid actually
 * moves through it — so the strands it spans can be rendered swelling with the direction of travel.
 *
 * {@code fill}/{@code drain} pass straight through to the delegate and only add the marks.
 */
public final class HoseFlowSink implements IFluidHandler {

    /** One hose hop: the strand, and whether a fill through this view runs forward along it. */
    public record Hop(UUID strandId, boolean forward) {
    }

    private final IFluidHandler delegate;
    private final List<Hop> hops;
    private final Level level;

    public HoseFlowSink(IFluidHandler delegate, List<Hop> hops, Level level) {
        this.delegate = delegate;
        this.hops = hops;
        this.level = level;
    }

    /**
     * The handler wrapped by {@code handler} if it is a {@code HoseFlowSink}, otherwise {@code handler} itself.
     */
    public static IFluidHandler unwrap(IFluidHandler handler) {
        // Only one layer is removed, so a sink wrapping another sink yields the inner sink.
        return handler instanceof HoseFlowSink sink ? sink.delegate : handler;
    }

    /**
     * {@link #unwrap} down to the actual tank: a {@link PressuredSink} with an end tank yields that tank.
     * {@code null} for an absent end.
     */
    @Nullable
    public static IFluidHandler tankOf(@Nullable IFluidHandler handler) {
        IFluidHandler plain = handler == null ? null : unwrap(handler);
        // A pressured sink with no end tank is returned as itself.
        if (plain instanceof PressuredSink pressured && pressured.endTank() != null) {
            return pressured.endTank();
        }
        return plain;
    }

    @Override
    public int getTanks() {
        return delegate.getTanks();
    }

    @Override
    public FluidStack getFluidInTank(int tank) {
        return delegate.getFluidInTank(tank);
    }

    @Override
    public int getTankCapacity(int tank) {
        return delegate.getTankCapacity(tank);
    }

    @Override
    public boolean isFluidValid(int tank, FluidStack stack) {
        return delegate.isFluidValid(tank, stack);
    }

    @Override
    public int fill(FluidStack resource, FluidAction action) {
        // Only an executed transfer that moved something is marked. Simulations never light a
        // hose.
        return markFlow(delegate.fill(resource, action), action);
    }

    /** A fill with a drive strength ({@link PressuredSink#fill(FluidStack, float, FluidAction)}), marked. */
    public int fill(FluidStack resource, float strength, FluidAction action) {
        // A delegate that isn't pressured ignores the drive strength.
        int moved = delegate instanceof PressuredSink pressured
                ? pressured.fill(resource, strength, action)
                : delegate.fill(resource, action);
        return markFlow(moved, action);
    }

    /**
     * A pushing pump drives this end by its own RPM, gated by how long the hose it pumps through is. A hose too
     * long for the pump simply delivers nothing.
     */
    public int fillPushed(FluidStack resource, float pushRpm, FluidAction action) {
        // On a non-server level this is 0, so only the RPM decides the reach check.
        double length = hoseLength();
        return HosePressure.reaches(pushRpm, length)
                ? fill(resource, HosePressure.strength(pushRpm, length), action)
                : 0;
    }

    /**
     * The pulling pump draws by suction, gated the same way: {@code false} if the hose it pulls through is too
     * long for it.
     */
    public boolean pull(float pullRpm) {
        double length = hoseLength();
        if (!HosePressure.reaches(pullRpm, length)) {
            return false;
        }
        // With a delegate that isn't pressured, nothing is applied, but the call still reports
        // success once the reach check passes.
        if (delegate instanceof PressuredSink pressured) {
            pressured.pull(HosePressure.strength(pullRpm, length));
        }
        return true;
    }

    /** The total rest length of the hops this view spans, read off their {@link SteelCableStrand}s. */
    private double hoseLength() {
        // Strand rest lengths are only read through the server-side manager.
        if (!(level instanceof ServerLevel serverLevel)) {
            return 0;
        }
        SteelCableStrandManager strands = SteelCableStrandManager.get(serverLevel);
        double total = 0;
        for (Hop hop : hops) {
            // A missing manager or strand adds 0, so the hose counts as shorter.
            SteelCableStrand strand = strands == null ? null : strands.get(hop.strandId());
            total += strand == null ? 0 : strand.restLength;
        }
        return total;
    }

    private int markFlow(int moved, FluidAction action) {
        if (moved > 0 && action.execute()) {
            long now = level.getGameTime();
            for (Hop hop : hops) {
                HoseFlowTracker.mark(hop.strandId(), hop.forward(), now);
            }
        }
        return moved;
    }

    private FluidStack markDrain(FluidStack drained, FluidAction action) {
        // An empty drain or a simulated drain leaves no mark.
        if (!drained.isEmpty() && action.execute()) {
            long now = level.getGameTime();
            for (Hop hop : hops) {
                // A drain runs the opposite way of a fill.
                HoseFlowTracker.mark(hop.strandId(), !hop.forward(), now);
            }
        }
        return drained;
    }

    @Override
    public FluidStack drain(FluidStack resource, FluidAction action) {
        return markDrain(delegate.drain(resource, action), action);
    }

    @Override
    public FluidStack drain(int maxDrain, FluidAction action) {
        return markDrain(delegate.drain(maxDrain, action), action);
    }
}
