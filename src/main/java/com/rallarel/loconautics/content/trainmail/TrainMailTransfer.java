package com.rallarel.loconautics.content.trainmail;

import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;
import com.simibubi.create.Create;
import com.simibubi.create.compat.computercraft.events.PackageEvent;
import com.simibubi.create.content.logistics.box.PackageItem;
import com.simibubi.create.content.trains.station.GlobalPackagePort;
import com.simibubi.create.content.trains.station.GlobalStation;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Moves packages between a stopped train's cargo and the package ports connected to its
 * station, following the rules of the schedule's current instruction.
 */
public final class TrainMailTransfer {
    private static final int INTERVAL_TICKS = 20;

    /**
     * What a stop does with packages. {@code loads}: take packages from the ports;
     * {@code loadRegex}: which addresses ({@code null}: any); {@code deposit}: hand every matching
     * package to any port with room; {@code unloads}: hand packages over at this stop.
     */
    public record Rules(boolean loads, @Nullable String loadRegex, boolean deposit, boolean unloads) {
        public static final Rules ALL = new Rules(true, null, false, true);

        public static Rules of(@Nullable Object instruction, GlobalStation stop, boolean deposit) {
            if (!(instruction instanceof PostalEntry postal)) return ALL;
            String stationRegex = PostRows.stationRegex(postal.loconautics$post());
            // A missing station pattern means no stop counts as the post station.
            boolean atStation = stationRegex != null && stop.name.matches(stationRegex);
            boolean deliver = postal.loconautics$delivers();
            String loadRegex = PostRows.nameRegex(postal.loconautics$address());
            // Worked rules: a delivering entry at a matching station loads and unloads; at any
            // other station it only unloads. A non-delivering entry loads elsewhere; at its
            // station it unloads, and deposits if the flag is set.
            return new Rules(deliver == atStation, loadRegex, deposit && !deliver && atStation, deliver || atStation);
        }

        /** Whether a package's address passes the load filter. */
        boolean accepts(ItemStack box) {
            return loadRegex == null || PackageItem.getAddress(box).matches(loadRegex);
        }

        /** Packages addressed to their own port are only taken when this stop doesn't unload. */
        boolean fetches() { return !unloads; }

        /** The load address filter (null: any). */
        @Nullable
        public String loadRegex() { return loadRegex; }
    }

    private TrainMailTransfer() {}

    public static void tick(SableTrain train) {
        // The current station is preferred; atStation is the fallback.
        GlobalStation station = train.currentStation() != null ? train.currentStation() : train.atStation();
        if (station == null || train.stationState() != SableTrain.StationState.STOPPED) return;
        // One pass every INTERVAL_TICKS while the train dwells.
        if (train.dwellTicks() % INTERVAL_TICKS == 1) run(train, station);
    }

    /** Runs a pass with rules from the runtime's current instruction; a train without a schedule
     * runtime uses {@link Rules#ALL}. A deposit pass that ran clears the runtime's deposit flag. */
    public static void run(SableTrain train, GlobalStation station) {
        SableScheduleRuntime runtime = SableScheduleRuntime.get(train.id());
        Rules rules = runtime == null ? Rules.ALL : Rules.of(runtime.currentInstruction(), station, runtime.loconautics$deposit());
        // Rules.ALL never deposits, so runtime is non-null whenever this clears the flag. The flag
        // stays set until a pass actually runs.
        if (run(train, station, rules) && rules.deposit()) runtime.loconautics$setDeposit(false);
    }

    /** Whether a pass ran at all: needs connected ports, a non-ghost train with a car sub-level
     * and at least one cargo handler on it. */
    private static boolean run(SableTrain train, GlobalStation station, Rules rules) {
        ServerLevel level = train.level();
        if (station.connectedPorts.isEmpty() || train.isGhost() || level == null
                || train.car() == null || train.car().subLevelId() == null) return false;
        List<IItemHandler> cargo = ConsistAccess.itemsIn(level, train.car().subLevelId(), -1);
        if (cargo.isEmpty()) return false;
        transfer(level.getServer(), station, cargo, rules);
        return true;
    }

    /**
     * Load (unless depositing), then unload across the given cargo handlers.
     */
    public static void transfer(MinecraftServer server, GlobalStation station, List<IItemHandler> cargo, Rules rules) {
        // Rules built directly may set both flags; a deposit pass then skips loading.
        if (rules.loads() && !rules.deposit()) {
            load(server, station, cargo, rules);
        }

        // Unloading runs after loading, so packages loaded in this pass can also be delivered to
        // matching ports.
        if (rules.unloads()) {
            unload(server, station, cargo, rules);
        }
    }

    /**
     * Ports -> cargo: moves accepted packages from each connected port into the train.
     */
    private static void load(MinecraftServer server, GlobalStation station, List<IItemHandler> cargo, Rules rules) {
        for (var entry : station.connectedPorts.entrySet()) {
            GlobalPackagePort port = entry.getValue();
            MailPorts.Open call = MailPorts.open(server, station, entry.getKey(), port);

            for (int i = 0; i < call.items().getSlots(); i++) {
                ItemStack box = call.items().getStackInSlot(i);
                if (PackageItem.isPackage(box)) {
                    if (!rules.accepts(box)) continue;
                    // At an unloading stop, a package addressed to its own port would be loaded
                    // and then handed straight back in the same pass.
                    if (PackageItem.matchAddress(box, port.address) && !rules.fetches()) continue;
                    if (insert(cargo, box)) {
                        notifyBox(call, box, "package_sent");
                        // The port slot is cleared only after the cargo accepted the whole stack.
                        // A failed insert leaves the package at the port.
                        call.items().setStackInSlot(i, ItemStack.EMPTY);
                        settle(call, port);
                    }
                }
            }
        }
    }

    /**
     * Cargo -> ports. Only packages that can be extracted whole are delivered.
     */
    private static void unload(MinecraftServer server, GlobalStation station, List<IItemHandler> cargo, Rules rules) {
        for (IItemHandler car : cargo) {
            for (int slot = 0; slot < car.getSlots(); slot++) {
                ItemStack box = car.getStackInSlot(slot);
                if (!PackageItem.isPackage(box)) continue;
                ItemStack probe = box.copy();
                // A slot that cannot give up its full count is skipped, so packages are never
                // split.
                if (car.extractItem(slot, probe.getCount(), true).getCount() < probe.getCount()) continue;
                // Any port with room is allowed only for deposit passes and only for addresses the
                // load filter accepts.
                deliver(server, station, car, slot, probe, rules.deposit() && rules.accepts(probe));
            }
        }
    }

    /** Deliver one package: to a port whose address matches, or with {@code any} to any port
     * with room. Extract-then-insert once the insert was simulated. */
    private static void deliver(MinecraftServer server, GlobalStation station, IItemHandler car,
                                int slot, ItemStack probe, boolean any) {
        for (var entry : station.connectedPorts.entrySet()) {
            GlobalPackagePort port = entry.getValue();
            if (!any && !PackageItem.matchAddress(probe, port.address)) continue;

            MailPorts.Open call = MailPorts.open(server, station, entry.getKey(), port);

            // The insert is simulated before anything is extracted, so a package is never taken
            // out of the car without a port that takes it whole.
            if (!ItemHandlerHelper.insertItemStacked(call.items(), probe, true).isEmpty()) continue;

            // The probe is a separate copy, so extracting from the car cannot change the stack
            // that is then inserted.
            car.extractItem(slot, probe.getCount(), false);
            ItemHandlerHelper.insertItemStacked(call.items(), probe, false);
            notifyBox(call, probe, "package_received");
            settle(call, port);
            return;
        }
    }

    private static boolean insert(List<IItemHandler> cargo, ItemStack box) {
        for (IItemHandler car : cargo) {
            if (!ItemHandlerHelper.insertItemStacked(car, box, true).isEmpty()) continue;
            // The cargo gets a copy rather than the port's own stack object.
            ItemHandlerHelper.insertItemStacked(car, box.copy(), false);
            return true;
        }
        return false;
    }

    /**
     * Fires the computer package event on the port's box, if there is one.
     */
    private static void notifyBox(MailPorts.Open call, ItemStack box, String status) {
        if (call.box() != null) call.box().computerBehaviour.prepareComputerEvent(new PackageEvent(box, status));
    }

    /** A port without a box is primed; a box shows particles instead. */
    private static void settle(MailPorts.Open call, GlobalPackagePort port) {
        if (call.box() == null) {
            port.primed = true;
        } else {
            call.box().spawnParticles();
        }

        Create.RAILWAYS.markTracksDirty();
    }
}
