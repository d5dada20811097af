package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.content.schedule.SchedulePathfinder;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TrainStatus;
import com.simibubi.create.content.trains.graph.DiscoveredPath;
import com.simibubi.create.content.trains.graph.EdgePointType;
import com.simibubi.create.content.trains.schedule.ScheduleRuntime;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * ❖ Bridge that wires the postal engine to Create's classes ❖
 *
 * <p>Everything Create-specific about mail lives behind {@code CreateWorld}:
 * packages inside carriage storages, postboxes at station ports, and path
 * discovery on the train's own rail graph. The engine in {@link PostalPlan}
 * decides; this class only measures and applies outcomes.
 */
public final class CreateTrainMail {

    /** Text colour of the postal-unreachable status line. */
    private static final int BAD = 0xFFD3B4;
    /** Ticks between re-checks while in transit on a repeating postal entry. */
    private static final int RECHECK_TICKS = 10;

    private CreateTrainMail() {}

    /** Plans a delivery run for the packages aboard; null when the train should not roll. */
    @Nullable
    public static DiscoveredPath deliver(ScheduleRuntime runtime, String address, String postFilter) {
        // The conductor check runs first, so a train that cannot drive never runs the planner. On
        // false, hasConductor has already set the status and the cooldown.
        if (!hasConductor(runtime)) return null;
        return apply(runtime, PostalPlan.deliver(new CreateWorld(runtime), address, postFilter));
    }

    /** Plans a run to pick up matching packages; null when the train should not roll. */
    @Nullable
    public static DiscoveredPath fetch(ScheduleRuntime runtime, String addressFilter, String postFilter) {
        if (!hasConductor(runtime)) return null;
        return apply(runtime, PostalPlan.fetch(new CreateWorld(runtime), addressFilter, postFilter));
    }

    /**
     * Periodic check while a repeating postal entry is in transit: cancels the
     * current navigation when the engine says the entry may be skipped.
     */
    public static void recheck(ScheduleRuntime runtime, Level level) {
        // The cast requires this ScheduleRuntime to implement PostalState, or it throws
        // ClassCastException.
        PostalState mail = (PostalState) runtime;
        GlobalStation destination = runtime.train.navigation.destination;
        // Only repeating postal entries in transit with a destination are rechecked. They are
        // checked only when the game time is a multiple of RECHECK_TICKS, e.g. ticks 0, 10, 20.
        if (runtime.state != ScheduleRuntime.State.IN_TRANSIT || !mail.loconautics$repeat()
            || destination == null || level.getGameTime() % RECHECK_TICKS != 0)
            return;
        // The current entry's instruction is judged against the station the train is heading to,
        // and the run toward it is cancelled when skippable.
        if (currentInstruction(runtime) instanceof PostalEntry next
            && PostalPlan.canSkip(new CreateWorld(runtime), next, destination))
            runtime.train.navigation.cancelNavigation();
    }

    /**
     * Moves parcels between the train's carriages and the station's ports
     * according to the current entry, and clears a completed deposit marker.
     */
    public static void transfer(GlobalStation station, Train train) {
        // With no ports there is nothing to exchange, and the deposit marker is left as is.
        if (station.connectedPorts.isEmpty()) return;
        List<IItemHandler> carriages = new ArrayList<>();
        for (Carriage carriage : train.carriages) {
            CombinedInvWrapper storage = carriage.storage.getAllItems();
            if (storage != null) carriages.add(storage);
        }
        ScheduleRuntime runtime = train.runtime;
        PostalState mail = (PostalState) runtime;
        TrainMailTransfer.Rules rules =
            TrainMailTransfer.Rules.of(currentInstruction(runtime), station, mail.loconautics$deposit());
        TrainMailTransfer.transfer(ServerLifecycleHooks.getCurrentServer(), station, carriages, rules);
        // The deposit marker is cleared only after a transfer ran with deposit rules, so one
        // station stop consumes it.
        if (rules.deposit())
            mail.loconautics$setDeposit(false);
    }

    /** The instruction of the current schedule entry, if in range. */
    @Nullable
    private static ScheduleInstruction currentInstruction(ScheduleRuntime runtime) {
        // Guards against a missing schedule or an index past the end, e.g. after apply's
        // currentEntry++ on the last entry.
        if (runtime.schedule == null || runtime.currentEntry < 0
            || runtime.currentEntry >= runtime.schedule.entries.size())
            return null;
        return runtime.schedule.entries.get(runtime.currentEntry).instruction;
    }

    /** Reports a missing conductor and starts the cooldown when the train has none. */
    private static boolean hasConductor(ScheduleRuntime runtime) {
        Train train = runtime.train;
        // A conductor facing either direction is enough.
        if (train.hasForwardConductor() || train.hasBackwardConductor())
            return true;
        train.status.missingConductor();
        runtime.startCooldown();
        return false;
    }

    /**
     * Maps the engine's verdict onto the runtime's machinery, and returns the
     * path only when the train should actually roll. Skipping an instruction
     * clears the tripped and deposit state.
     */
    @Nullable
    private static DiscoveredPath apply(ScheduleRuntime runtime, PostalPlan.Step<DiscoveredPath> step) {
        PostalState mail = (PostalState) runtime;
        switch (step.kind()) {
            case SKIP -> {
                // The per-entry flags are cleared before advancing, so the next entry starts with
                // none set. The entry moves on by one without a path.
                mail.loconautics$setTripped(false);
                mail.loconautics$setDeposit(false);
                runtime.startCooldown();
                runtime.state = ScheduleRuntime.State.PRE_TRANSIT;
                runtime.currentEntry++;
                return null;
            }
            // State and entry are kept, and only the cooldown delays the next attempt.
            case WAIT -> {
                runtime.startCooldown();
                return null;
            }
            case FAILED -> {
                runtime.train.status.failedNavigation();
                runtime.startCooldown();
                return null;
            }
            // Any other kind carries a path. The flags are stored so recheck and transfer can read
            // them while the train rolls.
            default -> {
                mail.loconautics$setTripped(step.tripped());
                mail.loconautics$setRepeat(step.repeat());
                mail.loconautics$setDeposit(step.deposit());
                return step.path();
            }
        }
    }

    /**
     * Create adapter over one train and its own rail graph: addresses live in
     * package items aboard, delivery posts are station ports, and distances are
     * graph route costs.
     */
    private static final class CreateWorld implements PostalWorld<DiscoveredPath> {

        private final ScheduleRuntime runtime;
        private final Train train;

        private CreateWorld(ScheduleRuntime runtime) {
            this.runtime = runtime;
            this.train = runtime.train;
        }

        @Override
        public boolean tripped() {
            return ((PostalState) runtime).loconautics$tripped();
        }

        @Override
        public List<String> cargoAddresses(String addressFilter) {
            List<String> addresses = new ArrayList<>();
            for (Carriage carriage : train.carriages) {
                CombinedInvWrapper storage = carriage.storage.getAllItems();
                if (storage == null) continue;
                for (int slot = 0; slot < storage.getSlots(); slot++) {
                    ItemStack stack = storage.getStackInSlot(slot);
                    // The filter is a regex that must match the whole address.
                    if (PackageItem.isPackage(stack) && PackageItem.getAddress(stack).matches(addressFilter))
                        addresses.add(PackageItem.getAddress(stack));
                }
            }
            return addresses;
        }

        @Override
        public List<GlobalStation> stations() {
            // Without a graph no station is known. A new list is returned on each call.
            return train.graph == null ? List.of() : new ArrayList<>(train.graph.getPoints(EdgePointType.STATION));
        }

        @Override
        @Nullable
        public GlobalStation here() {
            return train.getCurrentStation();
        }

        @Override
        public MinecraftServer server() {
            return ServerLifecycleHooks.getCurrentServer();
        }

        @Override
        @Nullable
        public DiscoveredPath routeTo(Collection<GlobalStation> targets) {
            // Double.MAX_VALUE puts no practical cap on path cost.
            return train.navigation.findPathTo(new ArrayList<>(targets), Double.MAX_VALUE);
        }

        @Override
        public void cannotDeliver(String address) {
            train.status.failedPackageNoTarget(address);
        }

        @Override
        public double legCost(@Nullable GlobalStation from, GlobalStation to) {
            // With no start station, the cost is measured from the train's position by its own
            // navigation. An unreachable leg costs positive infinity, so it compares worse than
            // any real route.
            if (from == null) {
                DiscoveredPath path = train.navigation.findPathTo(new ArrayList<>(List.of(to)), Double.MAX_VALUE);
                return path == null ? Double.POSITIVE_INFINITY : path.cost;
            }
            return train.graph == null ? Double.POSITIVE_INFINITY
                : PostalRoute.between(train.graph, from, to, SchedulePathfinder.Routing.NONE);
        }

        @Override
        public Set<UUID> warned() {
            return ((PostalState) runtime).loconautics$warned();
        }

        @Override
        public void sayUnreachable(GlobalStation station) {
            // The status line is a gray " - " prefix followed by the translated message naming the
            // station.
            MutableComponent msg = Component.literal(" - ").withStyle(ChatFormatting.GRAY)
                .append(Component.translatable("loconautics.train.status.postal_unreachable", station.name)
                    .withStyle(style -> style.withColor(BAD)));
            train.status.addMessage(new TrainStatus.StatusMessage(new Component[]{ msg }));
        }
    }
}
