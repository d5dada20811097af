/*
 * Builds the item and fluid handlers a linked portable storage interface exposes. One kind
 * combines a carriage sub-level's exposed storage, rebuilt at most once per game tick through
 * TickCached. The other kind passes transfers straight to the blocks around a far interface
 * position, found afresh on every call. Each wrapper runs onTransfer only after a non-simulated
 * operation that actually moved something, so simulated queries never trigger it. Neighbour lookup
 * leaves out other portable storage interfaces.
 */
package com.rallarel.loconautics.compat.create.psi;

import com.rallarel.loconautics.trainphysics.storage.CarriageStorage;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;
import com.simibubi.create.foundation.fluid.CombinedTankWrapper;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

public final class SablePsiHandlers {
    /**
     * The capacity PassThroughFluids reports for its single virtual tank. fill does not cap to it;
     * it forwards whatever the neighbours accept.
     */
    private static final int PASS_THROUGH_CAPACITY = 8_000;

    private SablePsiHandlers() {}

    public static IItemHandlerModifiable carriageItems(ServerSubLevel sub, Runnable onTransfer) {
        // Each rebuild reads CarriageStorage.exposedItems again, so storage that is added or
        // removed shows up on the next tick.
        return new NotifyingItems(new TickCached<>(sub, () -> {
            var found = CarriageStorage.exposedItems(sub);
            // An empty result becomes a zero-slot handler instead of an empty CombinedInvWrapper.
            return found.isEmpty()
                    ? new ItemStackHandler(0)
                    : (IItemHandlerModifiable) new CombinedInvWrapper(found.toArray(new IItemHandlerModifiable[0]));
        }), onTransfer);
    }

    public static IFluidHandler carriageFluids(ServerSubLevel sub, Runnable onTransfer) {
        return new NotifyingFluids(new TickCached<>(sub, () ->
                new CombinedTankWrapper(CarriageStorage.exposedFluids(sub).toArray(new IFluidHandler[0]))), onTransfer);
    }

    public static IItemHandlerModifiable passThroughItems(ServerLevel level, BlockPos farPos, Runnable onTransfer) {
        return new PassThroughItems(level, farPos, onTransfer);
    }

    public static IFluidHandler passThroughFluids(ServerLevel level, BlockPos farPos, Runnable onTransfer) {
        return new PassThroughFluids(level, farPos, onTransfer);
    }

    // Item handlers around pos, skipping other portable storage interfaces.
    static List<IItemHandler> itemNeighbors(ServerLevel level, BlockPos pos) {
        List<IItemHandler> out = new ArrayList<>();
        for (Direction side : Direction.values()) {
            BlockPos neighbor = pos.relative(side);
            if (level.getBlockEntity(neighbor) instanceof PortableStorageInterfaceBlockEntity) continue;
            // The capability is queried on the neighbour's face that points back toward pos.
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, neighbor, side.getOpposite());
            if (handler != null) out.add(handler);
        }
        return out;
    }

    // Fluid handlers around pos, skipping other portable storage interfaces.
    static List<IFluidHandler> fluidNeighbors(ServerLevel level, BlockPos pos) {
        List<IFluidHandler> out = new ArrayList<>();
        for (Direction side : Direction.values()) {
            BlockPos neighbor = pos.relative(side);
            if (level.getBlockEntity(neighbor) instanceof PortableStorageInterfaceBlockEntity) continue;
            IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, neighbor, side.getOpposite());
            if (handler != null) out.add(handler);
        }
        return out;
    }

    // Rebuilds the value at most once per game tick.
    static final class TickCached<T> {
        private final ServerSubLevel sub;
        private final Supplier<T> builder;
        private T value;
        /**
         * The minimum long never equals a real game time, and value is also null at first, so the
         * first get always builds.
         */
        private long builtAt = Long.MIN_VALUE;

        TickCached(ServerSubLevel sub, Supplier<T> builder) {
            this.sub = sub;
            this.builder = builder;
        }

        T get() {
            long now = sub.getLevel().getGameTime();
            // Rebuilds when nothing is cached or the game time has moved on. Example: every call
            // at time 100 shares one wrapper, so slot indexes stay consistent within that tick;
            // the first call at time 101 builds a new one.
            if (value == null || now != builtAt) {
                value = builder.get();
                builtAt = now;
            }
            return value;
        }
    }

    /**
     * Passes every call to the current tick's carriage handler and reports real inserts and
     * extracts through onTransfer.
     */
    static final class NotifyingItems implements IItemHandlerModifiable {
        private final TickCached<IItemHandlerModifiable> wrapped;
        private final Runnable onTransfer;

        NotifyingItems(TickCached<IItemHandlerModifiable> wrapped, Runnable onTransfer) {
            this.wrapped = wrapped;
            this.onTransfer = onTransfer;
        }

        @Override
        public int getSlots() {
            return wrapped.get().getSlots();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return wrapped.get().getStackInSlot(slot);
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            wrapped.get().setStackInSlot(slot, stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            return wrapped.get().getSlotLimit(slot);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return wrapped.get().isItemValid(slot, stack);
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack left = wrapped.get().insertItem(slot, stack, simulate);
            // A remainder that differs from the input means something went in. Example: inserting
            // 16 with 10 left over notifies; 16 left over does not.
            if (!simulate && !ItemStack.matches(left, stack)) onTransfer.run();
            return left;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack taken = wrapped.get().extractItem(slot, amount, simulate);
            if (!simulate && !taken.isEmpty()) onTransfer.run();
            return taken;
        }
    }

    static final class NotifyingFluids implements IFluidHandler {
        private final TickCached<IFluidHandler> wrapped;
        private final Runnable onTransfer;

        NotifyingFluids(TickCached<IFluidHandler> wrapped, Runnable onTransfer) {
            this.wrapped = wrapped;
            this.onTransfer = onTransfer;
        }

        @Override
        public int getTanks() {
            return wrapped.get().getTanks();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return wrapped.get().getFluidInTank(tank);
        }

        @Override
        public int getTankCapacity(int tank) {
            return wrapped.get().getTankCapacity(tank);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return wrapped.get().isFluidValid(tank, stack);
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            int filled = wrapped.get().fill(resource, action);
            // Only FluidAction.EXECUTE counts as a transfer; a simulated fill never notifies.
            if (filled > 0 && action.execute()) onTransfer.run();
            return filled;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            FluidStack drained = wrapped.get().drain(resource, action);
            if (!drained.isEmpty() && action.execute()) onTransfer.run();
            return drained;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack drained = wrapped.get().drain(maxDrain, action);
            if (!drained.isEmpty() && action.execute()) onTransfer.run();
            return drained;
        }
    }

    // Forwards transfers straight into the inventories next to the far interface.
    static final class PassThroughItems implements IItemHandlerModifiable {
        private final ServerLevel level;
        private final BlockPos farPos;
        private final Runnable onTransfer;

        PassThroughItems(ServerLevel level, BlockPos farPos, Runnable onTransfer) {
            this.level = level;
            this.farPos = farPos;
            this.onTransfer = onTransfer;
        }

        @Override
        public int getSlots() {
            // Reports one slot that always reads as empty, so callers see room to insert. Inserts
            // and extracts go to the far neighbours instead.
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            // There is no stored slot, so a direct set throws.
            throw new UnsupportedOperationException("PassThroughItems has no backing slot to set");
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            ItemStack left = stack;
            // The remainder carries from one neighbour to the next, and insertItemStacked tops up
            // matching stacks before using empty slots. Example: 64 items with a first neighbour
            // taking 40 and a second taking 24 leave nothing, and the loop stops.
            for (IItemHandler handler : itemNeighbors(level, farPos)) {
                left = ItemHandlerHelper.insertItemStacked(handler, left, simulate);
                if (left.isEmpty()) break;
            }
            // Notifies when any part of the stack was placed; simulated inserts never do.
            if (!simulate && left.getCount() != stack.getCount()) onTransfer.run();
            return left;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            // The slot argument is ignored. Each call returns the first non-empty extraction, so
            // it takes from only one slot of one neighbour, up to amount.
            for (IItemHandler handler : itemNeighbors(level, farPos)) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack taken = handler.extractItem(i, amount, simulate);
                    if (!taken.isEmpty()) {
                        if (!simulate) onTransfer.run();
                        return taken;
                    }
                }
            }
            return ItemStack.EMPTY;
        }
    }

    // Forwards transfers straight into the tanks next to the far interface.
    static final class PassThroughFluids implements IFluidHandler {
        private final ServerLevel level;
        private final BlockPos farPos;
        private final Runnable onTransfer;

        PassThroughFluids(ServerLevel level, BlockPos farPos, Runnable onTransfer) {
            this.level = level;
            this.farPos = farPos;
            this.onTransfer = onTransfer;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return FluidStack.EMPTY;
        }

        @Override
        public int getTankCapacity(int tank) {
            return PASS_THROUGH_CAPACITY;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return true;
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            // Works on a copy so that shrinking the remainder leaves the caller's stack untouched.
            FluidStack left = resource.copy();
            int total = 0;
            for (IFluidHandler handler : fluidNeighbors(level, farPos)) {
                // The remainder also shrinks during SIMULATE, so the total estimates what all
                // neighbours together would take. Example: 1000 mB offered, with the first
                // neighbour taking 600 and the second 400, returns 1000.
                int moved = handler.fill(left, action);
                if (moved <= 0) continue;
                total += moved;
                left.shrink(moved);
                if (left.isEmpty()) break;
            }
            if (total > 0 && action.execute()) onTransfer.run();
            return total;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            for (IFluidHandler handler : fluidNeighbors(level, farPos)) {
                // Returns what the first neighbour gives; amounts from several neighbours are
                // never combined.
                FluidStack drained = handler.drain(resource, action);
                if (!drained.isEmpty()) {
                    if (action.execute()) onTransfer.run();
                    return drained;
                }
            }
            return FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (IFluidHandler handler : fluidNeighbors(level, farPos)) {
                FluidStack drained = handler.drain(maxDrain, action);
                if (!drained.isEmpty()) {
                    if (action.execute()) onTransfer.run();
                    return drained;
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
