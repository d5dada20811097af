/*
 * Awards advancements for trains built as Sable sub-levels, through static hooks that other game
 * code calls at the moment something happens, a per-train poll in check, and two NeoForge event
 * handlers for block placement and seat mounting. Mod advancements go through award, which
 * completes every remaining criterion; Create's own ones go through AllAdvancements.awardTo.
 * Recipients are either one player or a crew, meaning the players whose tracked sub-level is the
 * train's, plus the owner when online. State lives in each player's persistent data (fuel keys, a
 * colour bitmask, the seat mount position) and in the static tickingBlockEntity, which
 * blockEntityTicking must set before sequencedAssemblyFinished reads it.
 */
package com.rallarel.loconautics.common.advancement;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleValidity;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlock;
import com.rallarel.loconautics.foundation.ColorOrder;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.ConsistPower;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.foundation.advancement.AllAdvancements;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The advancement trigger fan-out. Every grant goes through the normal vanilla
 * awarding path; the only state kept here is a few values in the player's
 * persistent data.
 */
@EventBusSubscriber(modid = "loconautics")
public final class TrainAdvancements {

    // ── advancement resources ──────────────────────────────────────────────
    private static final ResourceLocation SABLE_TRAIN      = LoconauticsConstants.id("sable_train");
    /**
     * These ids are looked up in the server's advancement manager by award; an id with no loaded
     * advancement makes award return without granting anything.
     */
    private static final ResourceLocation HEAVY_GRINDING   = LoconauticsConstants.id("heavy_grinding");
    private static final ResourceLocation RUN_OVER         = LoconauticsConstants.id("run_over");
    private static final ResourceLocation HEAVY_DUTY       = LoconauticsConstants.id("heavy_duty");
    private static final ResourceLocation SERIOUS_TORQUE   = LoconauticsConstants.id("serious_torque");
    private static final ResourceLocation TURNIN           = LoconauticsConstants.id("turnin");
    private static final ResourceLocation TRAINCEPTION     = LoconauticsConstants.id("trainception");
    private static final ResourceLocation FACTORY_ON_WHEELS = LoconauticsConstants.id("factory_on_wheels");
    private static final ResourceLocation SPEED_LIMIT      = LoconauticsConstants.id("speed_limit");
    private static final ResourceLocation AI_TAKEOVER      = LoconauticsConstants.id("ai_takeover");
    private static final ResourceLocation DONT_TOUCH       = LoconauticsConstants.id("dont_touch");
    private static final ResourceLocation COCKPIT_READY    = LoconauticsConstants.id("cockpit_ready");
    private static final ResourceLocation TOO_MUCH_PRESSURE = LoconauticsConstants.id("too_much_pressure");
    private static final ResourceLocation ANY_FUEL_WILL_DO = LoconauticsConstants.id("any_fuel_will_do");
    private static final ResourceLocation OVER_9000        = LoconauticsConstants.id("over_9000");
    private static final ResourceLocation LOCONAUTICS_CUSTOMS = LoconauticsConstants.id("loconautics_customs");

    // ── persistent-data keys ───────────────────────────────────────────────
    /** Fuel keys of engine starts this player has witnessed, as string tags. */
    private static final String ENGINE_FUEL_KEYS = "LoconauticsEngineFuelKeys";
    /** Bitmask of dye colours this player has painted an engine with. */
    private static final String ENGINE_COLORS = "LoconauticsEngineColors";
    /** An engine start counts for players within this many blocks. */
    private static final int ENGINE_WITNESS_RANGE = 16;
    /** Distinct fuel kinds for "Any Fuel Will Do". */
    private static final int DIFFERENT_FUELS = 3;

    // ── the boiler burst ───────────────────────────────────────────────────
    /** A burst grants within this many blocks of the boiler, in the same level. */
    private static final int BURST_WITNESS_RANGE = 64;

    // ── tuning ─────────────────────────────────────────────────────────────
    /** ticks between periodic checks */
    private static final int CHECK_INTERVAL = 20;
    /** consist mass at or above which a train counts as heavy */
    private static final double HEAVY_MASS = 1000.0;
    /** stress × speed on one axle */
    private static final double SERIOUS_TORQUE_SU = 256_000.0;
    /** at or past this analog power it counts as full throttle */
    private static final int FULL_THROTTLE = 15;
    /**
     * Compared against Math.abs(train.speed()), which check multiplies by 20 to get a per-second
     * figure, so 0.05 here is 1 per second; below it checkFullThrottle treats the train as
     * standing still.
     */
    private static final double ROLLING_SPEED = 0.05;

    /**
     * assembled grants Create's Long Train when at least this many carriages were assembled at
     * once: 6 qualifies, 5 does not.
     */
    private static final int LONG_TRAIN_CARRIAGES = 6;
    /**
     * Straight-line world distance between the seat at mount and at dismount; Vec3.closerThan is a
     * strict less-than on squared distance, so exactly 5000 blocks already grants.
     */
    private static final double LONG_TRAVEL_DISTANCE = 5_000;
    /**
     * Holds a compound with X, Y and Z doubles, written on mount and removed on the next dismount
     * from a train seat.
     */
    private static final String SEAT_MOUNTED_AT = "LoconauticsSeatMountedAt";

    /**
     * Static and shared by every level, so it only identifies the right block entity when
     * blockEntityTicking has been called for the entity whose tick then calls
     * sequencedAssemblyFinished.
     */
    private static @Nullable BlockEntity tickingBlockEntity;

    private TrainAdvancements() {
    }

    // ── grants with a natural call site ─────────────────────────────────────

    public static void assembled(@Nullable ServerPlayer player, int assembledCarriages,
                                 boolean withBlockBreakers) {
        // With no player nothing is granted at all, including Create's own train advancements.
        if (player == null)
            return;
        // Create's Train is granted on every assembly; Contraption Actors only when block breakers
        // were part of it.
        AllAdvancements.TRAIN.awardTo(player);
        if (withBlockBreakers)
            AllAdvancements.CONTRAPTION_ACTORS.awardTo(player);
        if (assembledCarriages >= LONG_TRAIN_CARRIAGES)
            AllAdvancements.LONG_TRAIN.awardTo(player);
        award(player, SABLE_TRAIN);
    }

    public static void buttonPlaced(ServerPlayer player) {
        award(player, DONT_TOUCH);
    }

    /**
     * Each slot's part is tested once per kind and the flags are ORed, so one panel must hold at
     * least one button, lever, switch and valve together; an empty slot's null part fails every
     * instanceof.
     */
    public static void panelChanged(ServerPlayer player, PanelBlockEntity panel) {
        boolean button = false;
        boolean lever = false;
        boolean toggle = false;
        boolean valve = false;
        for (PanelSlot slot : panel.slots()) {
            PanelPart part = panel.getPart(slot);
            button |= part instanceof ButtonPart;
            lever |= part instanceof LeverPart;
            toggle |= part instanceof SwitchPart;
            valve |= part instanceof ValvePart;
        }
        if (button && lever && toggle && valve)
            award(player, COCKPIT_READY);
    }

    /**
     * Squared distances avoid a square root: 64 becomes 4096, and the strict less-than leaves a
     * player exactly 64 blocks away out.
     */
    public static void boilerBurst(ServerLevel dimension, BlockPos origin) {
        double range = (double) BURST_WITNESS_RANGE * BURST_WITNESS_RANGE;
        for (ServerPlayer player : dimension.players())
            if (player.blockPosition().distSqr(origin) < range)
                award(player, TOO_MUCH_PRESSURE);
    }

    /**
     * Unlike the boiler burst, a player is skipped only when strictly farther than 16 blocks, so
     * exactly 16 still counts; an empty fuel key skips fuel tracking but Over 9000 is still
     * checked.
     */
    public static void engineStarted(ServerLevel level, BlockPos start, String fuelKey, int enginesAhead) {
        double witnessRange = (double) ENGINE_WITNESS_RANGE * ENGINE_WITNESS_RANGE;
        for (ServerPlayer player : level.players()) {
            if (player.blockPosition().distSqr(start) > witnessRange)
                continue;
            if (!fuelKey.isEmpty()) {
                // getList hands back a new empty list when the key is absent, so the put below is
                // what stores the first fuel key.
                ListTag fuels = player.getPersistentData().getList(ENGINE_FUEL_KEYS, Tag.TAG_STRING);
                if (!fuels.contains(StringTag.valueOf(fuelKey))) {
                    fuels.add(StringTag.valueOf(fuelKey));
                    player.getPersistentData().put(ENGINE_FUEL_KEYS, fuels);
                }
                // Runs even when the key was already known; once the player has three distinct
                // keys every later start calls award again, which finds no remaining criteria and
                // grants nothing new.
                if (fuels.size() >= DIFFERENT_FUELS)
                    award(player, ANY_FUEL_WILL_DO);
            }
            // Three or more engines ahead grants Over 9000 to every witness, whatever the fuel
            // key.
            if (enginesAhead >= 3)
                award(player, OVER_9000);
        }
    }

    public static void enginePainted(ServerPlayer player, DyeColor color) {
        // One bit per dye id ORed into the stored int, which reads as 0 when absent; painting ids
        // 0 and 14 gives mask 0x4001 with bitCount 2, and repainting a colour leaves the count
        // unchanged.
        int mask = player.getPersistentData().getInt(ENGINE_COLORS) | (1 << color.getId());
        player.getPersistentData().putInt(ENGINE_COLORS, mask);
        // Granted once the count of distinct colours reaches the size of ColorOrder.ORDER.
        if (Integer.bitCount(mask) >= ColorOrder.ORDER.size())
            award(player, LOCONAUTICS_CUSTOMS);
    }

    public static void conductor(Player player) {
        AllAdvancements.CONDUCTOR.awardTo(player);
    }

    /** Grants Create's portal advancement to every rider. */
    public static void portal(List<ServerPlayer> riders) {
        for (ServerPlayer rider : riders)
            AllAdvancements.TRAIN_PORTAL.awardTo(rider);
    }

    /**
     * Riders other than the controller's current user get Train Crash; with no controller or no
     * user the driver UUID is null, equals is false for every rider, and all riders get it.
     */
    public static void crashed(ServerSubLevel sub, SableTrain train) {
        AnalogControllerBlockEntity controller = SableTrainDriver.operatedControllerIn(train);

        // The player at the controls is excluded from the crash advancement.
        UUID driver = controller == null ? null : controller.getCurrentUser();
        for (ServerPlayer rider : riders(sub))
            if (!rider.getUUID().equals(driver))
                AllAdvancements.TRAIN_CRASH.awardTo(rider);

        // Negative analog power means the train was driven in reverse, so only the controller's
        // operator gets the backwards-crash advancement.
        if (controller != null && controller.getCurrentPower() < 0) {
            ServerPlayer operator = SableTrainDriver.operatorOf(train, controller);
            if (operator != null)
                AllAdvancements.TRAIN_CRASH_BACKWARDS.awardTo(operator);
        }
    }

    /**
     * Only the controller's operator is rewarded; a train with no operated controller or no
     * operator grants nothing, even for a kill.
     */
    public static void ranOver(SableTrain train, boolean killed) {
        ServerPlayer driver = driverOf(train);
        if (driver == null)
            return;
        award(driver, RUN_OVER);
        if (killed)
            AllAdvancements.TRAIN_ROADKILL.awardTo(driver);
    }

    /**
     * Goes to the crew, not just the driver; a train without a car or whose sub-level is
     * unresolved or removed grants nothing.
     */
    public static void aiTakeover(SableTrain train) {
        ServerSubLevel sub = train.car() == null ? null
            : SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null || sub.isRemoved())
            return;
        award(crew(sub, train), AI_TAKEOVER);
    }

    // ── the periodic poll ───────────────────────────────────────────────────

    public static void check(SableTrain train) {
        // The modulo limits the poll to one pass every 20 game ticks per train; ghost trains and
        // trains without a car are never checked.
        if (train.isGhost() || train.car() == null || train.level().getGameTime() % CHECK_INTERVAL != 0)
            return;
        ServerSubLevel sub = SubLevelData.resolve(train.level(), train.car().subLevelId());
        if (sub == null || sub.isRemoved())
            return;

        List<ServerPlayer> crew = crew(sub, train);
        // Mass is computed once and reused for Heavy Grinding and the full-throttle check.
        boolean heavy = ConsistPower.consistMass(train, 0.0) >= HEAVY_MASS;

        // Resolved once and shared by Heavy Grinding and Trainception below.
        ServerSubLevel host = railHost(train);

        // Heavy Grinding: a heavy train wholly on a turntable plate.
        if (heavy && host != null && TurntableRegistry.isPlate(host.getUniqueId())
                && TurntableRegistry.wholeTrainOn(host.getUniqueId(), train))
            award(crew, HEAVY_GRINDING);

        // Heavy Duty needs a heavy train as well as full throttle, so the throttle check only runs
        // here.
        if (heavy)
            checkFullThrottle(train);

        // Speed Limit: faster than Create's top train speed.
        if (Math.abs(train.speed()) * 20.0 > TrainPropulsion.createTopSpeedMps())
            award(crew, SPEED_LIMIT);

        // Trainception: the rail we run on belongs to a train that itself runs on a train's rail.
        SableTrain below = host == null ? null : SableTrainRegistry.bySubLevel(host.getUniqueId());
        // Two hops: the train registered on our rail host, then that train's own rail host;
        // Trainception needs that second host to be a registered train too.
        ServerSubLevel belowHost = below == null ? null : railHost(below);
        if (belowHost != null && SableTrainRegistry.bySubLevel(belowHost.getUniqueId()) != null)
            award(crew, TRAINCEPTION);

        // Every valid, not overstressed axle is tested; for example stress 512 at speed 600 gives
        // 307200, above 256000. Several qualifying axles call award again, which finds nothing
        // left to grant.
        for (BearingAxleBlockEntity axle : BearingAxleValidity.valid(sub))
            if (!axle.isOverStressed()
                    && axle.calculateStressApplied() * Math.abs(axle.getSpeed()) > SERIOUS_TORQUE_SU) {
                award(crew, SERIOUS_TORQUE);
            }
    }

    private static void checkFullThrottle(SableTrain train) {
        AnalogControllerBlockEntity controller = SableTrainDriver.operatedControllerIn(train);
        // Absolute power means full reverse throttle counts too; power 15 exactly qualifies, and
        // the train must also be moving at least ROLLING_SPEED.
        if (controller == null || Math.abs(controller.getCurrentPower()) < FULL_THROTTLE
                || Math.abs(train.speed()) < ROLLING_SPEED)
            return;
        ServerPlayer driver = SableTrainDriver.operatorOf(train, controller);
        if (driver != null)
            award(driver, HEAVY_DUTY);
    }

    // ── helpers ─────────────────────────────────────────────────────────────

    private static @Nullable ServerPlayer driverOf(SableTrain train) {
        AnalogControllerBlockEntity controller = SableTrainDriver.operatedControllerIn(train);
        // The driver is the operator of whichever controller is currently operated in the train,
        // or null when there is none.
        return controller == null ? null : SableTrainDriver.operatorOf(train, controller);
    }

    /**
     * The sub-level hosting the rail the consist is currently on, resolved
     * through the carriage rail first and then each bogey's rail.
     */
    private static @Nullable ServerSubLevel railHost(SableTrain train) {
        SableTrain.Car car = train.car();
        if (car == null)
            return null;
        // The carriage rail wins; bogey rails are tried in order only while nothing has been
        // found, and the loop stops at the first host.
        ServerSubLevel found = railHost(car.carriage());
        for (SableTrain.Bogey bogey : car.bogeys()) {
            if (found != null)
                break;
            found = railHost(bogey.rail());
        }
        return found;
    }

    private static @Nullable ServerSubLevel railHost(@Nullable RailCarriage carriage) {
        // Each null link (no carriage, no leading point, no edge or a missing node) ends the
        // lookup with null.
        TravellingPoint point = carriage == null ? null : carriage.leading();
        TrackEdge edge = point == null ? null : point.edge;
        if (edge == null || edge.node1 == null || edge.node2 == null)
            return null;
        // Falls back to the second node when the first isn't hosted.
        ServerSubLevel host = RailSeams.serverHostOf(edge.node1.getLocation());
        return host != null ? host : RailSeams.serverHostOf(edge.node2.getLocation());
    }

    // ── Turn It In ──────────────────────────────────────────────────────────

    /**
     * Placing a turntable bearing onto a train whose rail is hosted by a
     * turntable plate.
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Grants only to a server player placing a turntable bearing inside a sub-level that is a
        // registered train whose rail host is a turntable plate.
        if (!(event.getEntity() instanceof ServerPlayer player))
            return;
        if (!(event.getPlacedBlock().getBlock() instanceof TurntableBearingBlock))
            return;
        if (!(event.getLevel() instanceof Level level))
            return;
        if (!(Sable.HELPER.getContaining(level, event.getPos()) instanceof ServerSubLevel sub))
            return;

        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        ServerSubLevel host = train == null ? null : railHost(train);
        if (host != null && TurntableRegistry.isPlate(host.getUniqueId()))
            award(player, TURNIN);
    }

    // ── Factory on Wheels ───────────────────────────────────────────────────

    /** Remembers the block entity currently ticking. */
    public static void blockEntityTicking(@Nullable BlockEntity blockEntity) {
        // Passing null clears it, after which sequencedAssemblyFinished does nothing.
        tickingBlockEntity = blockEntity;
    }

    /**
     * A sequenced assembly finished; if the ticking block entity sits on a
     * train's sub-level, its crew earns Factory on Wheels.
     */
    public static void sequencedAssemblyFinished() {
        // Read into a local once so both the null test and the sub-level lookup use the same
        // value.
        BlockEntity at = tickingBlockEntity;
        // The block entity must sit inside a sub-level that is a registered train for its crew to
        // be rewarded.
        if (at == null || !(Sable.HELPER.getContaining(at) instanceof ServerSubLevel sub))
            return;
        SableTrain train = SableTrainRegistry.bySubLevel(sub.getUniqueId());
        if (train != null)
            award(crew(sub, train), FACTORY_ON_WHEELS);
    }

    // ── the players themselves ──────────────────────────────────────────────

    /** Current riders, plus the owner if online and not already among them. */
    private static List<ServerPlayer> crew(ServerSubLevel sub, SableTrain train) {
        // riders builds a new list each call, so adding the owner changes nothing shared; an
        // offline owner resolves to null and is left out.
        List<ServerPlayer> crew = riders(sub);
        ServerPlayer owner = train.owner() == null ? null
            : train.level().getServer().getPlayerList().getPlayer(train.owner());
        if (owner != null && !crew.contains(owner))
            crew.add(owner);
        return crew;
    }

    private static void award(List<ServerPlayer> players, ResourceLocation advancement) {
        for (ServerPlayer player : players)
            award(player, advancement);
    }

    private static void award(ServerPlayer player, ResourceLocation advancement) {
        // Unknown advancement ids are ignored.
        AdvancementHolder holder = player.server.getAdvancements().get(advancement);
        if (holder == null)
            return;
        // Awarding every remaining criterion completes the advancement whatever its criteria are;
        // an already completed one has none left, so repeat calls grant nothing.
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        for (String criterion : progress.getRemainingCriteria())
            player.getAdvancements().award(holder, criterion);
    }

    /**
     * Scans every player in the sub-level's level and keeps those whose tracking sub-level has the
     * same UUID.
     */
    public static List<ServerPlayer> riders(ServerSubLevel sub) {
        List<ServerPlayer> riders = new ArrayList<>();
        for (ServerPlayer player : sub.getLevel().players()) {
            SubLevel tracking = Sable.HELPER.getTrackingSubLevel(player);
            if (tracking != null && tracking.getUniqueId().equals(sub.getUniqueId()))
                riders.add(player);
        }
        return riders;
    }

    // ── Long Travel ─────────────────────────────────────────────────────────

    /**
     * Records the world position of a train seat when a player mounts it, and
     * grants Create's Long Travel on dismount when the seat has moved at least
     * {@link #LONG_TRAVEL_DISTANCE} blocks since.
     */
    @SubscribeEvent
    public static void onSeatMount(EntityMountEvent event) {
        // Only server-side mounts and dismounts of players on Create seats are handled.
        if (event.getLevel().isClientSide() || !(event.getEntityMounting() instanceof ServerPlayer player))
            return;
        if (!(event.getEntityBeingMounted() instanceof SeatEntity seat))
            return;

        // Seats not on a registered train's sub-level are ignored on both mount and dismount, so
        // no position is recorded or compared.
        Vec3 at = seatInWorld(seat);
        if (at == null)
            return;

        CompoundTag data = player.getPersistentData();
        // Mounting overwrites any earlier record, so only the latest mount counts.
        if (event.isMounting()) {
            CompoundTag mounted = new CompoundTag();
            mounted.putDouble("X", at.x);
            mounted.putDouble("Y", at.y);
            mounted.putDouble("Z", at.z);
            data.put(SEAT_MOUNTED_AT, mounted);
            return;
        }
        // A dismount with no recorded mount grants nothing.
        if (!data.contains(SEAT_MOUNTED_AT))
            return;

        CompoundTag mounted = data.getCompound(SEAT_MOUNTED_AT);
        // Removed before comparing, so each mount is judged once. Mounting at (0, 64, 0) and
        // dismounting at (5000, 64, 0) gives exactly 5000 and grants Long Travel.
        data.remove(SEAT_MOUNTED_AT);
        Vec3 from = new Vec3(mounted.getDouble("X"), mounted.getDouble("Y"), mounted.getDouble("Z"));
        if (!from.closerThan(at, LONG_TRAVEL_DISTANCE))
            AllAdvancements.LONG_TRAVEL.awardTo(player);
    }

    /**
     * The seat's position in world space, or {@code null} when the seat is not
     * on a train's sub-level.
     */
    private static @Nullable Vec3 seatInWorld(Entity seat) {
        // Returns null unless the seat's position lies in a sub-level that is a registered train.
        if (!(Sable.HELPER.getContaining(seat.level(), seat.position()) instanceof ServerSubLevel sub))
            return null;
        if (SableTrainRegistry.bySubLevel(sub.getUniqueId()) == null)
            return null;
        // The raw entity coordinates are run through the sub-level's logical pose so that mount
        // and dismount points are world positions and their distance reflects the train's travel.
        Vector3d world = sub.logicalPose().transformPosition(
            new Vector3d(seat.getX(), seat.getY(), seat.getZ()), new Vector3d());
        return new Vec3(world.x, world.y, world.z);
    }
}
