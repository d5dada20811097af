package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.schedule.condition.ScheduleWaitCondition;
import com.rallarel.loconautics.content.schedule.condition.ScheduledDelay;
import com.rallarel.loconautics.content.schedule.destination.DestinationInstruction;
import com.rallarel.loconautics.foundation.LogFormat;
import com.rallarel.loconautics.network.packets.schedule.BlazeConductorHatPacket;
import com.rallarel.loconautics.network.packets.schedule.ConductorHatPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.AllSoundEvents;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlock;
import com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.foundation.utility.CreateLang;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Registered on the mod's event bus; every handler and helper is static and the private
 * constructor keeps the class from being instantiated.
 */
@EventBusSubscriber(modid = "loconautics")
public final class ScheduleConductor {

    /**
     * Persistent-data flag that marks a mob as a driver; handlers test only whether the key is
     * present, never its value.
     */
    public static final String TRAIN_HAT = "TrainHat";
    /**
     * Key for a schedule compound kept directly on the mob; it is read only as a fallback when the
     * consist has none, and onConductorLoaded moves it into the progress store.
     */
    private static final String STATION_SCHEDULE = "StationSchedule";
    /**
     * Key for the UUID of the train the mob drives; drives, resume and relief all use it to find
     * the consist.
     */
    private static final String ADV_TRAIN = "AdvTrain";

    private ScheduleConductor() {}

    @SubscribeEvent
    public static void onInteractWithSeatedMob(PlayerInteractEvent.EntityInteractSpecific event) {
        Player player = event.getEntity();
        Entity target = event.getTarget();
        if (player == null || target == null || player.isSpectator()) {
            return;
        }
        if (!(target instanceof LivingEntity mob) || mob.getVehicle() == null) {
            return;
        }
        // The 5-tick cooldown set by consume and the blaze and station handlers makes a held click
        // act once rather than every tick.
        if (player.getCooldowns().isOnCooldown(AllItems.SCHEDULE.get())) {
            return;
        }
        // subLevelOf maps the seat's block position to a registered train's plot; mobs riding
        // anything else are left alone and the click proceeds normally.
        if (subLevelOf(mob.getVehicle()) == null) {
            return; // only mobs seated on a subcar
        }

        ItemStack held = event.getItemStack();
        boolean onServer = !event.getLevel().isClientSide;
        // Read before the handover so handOverSchedule can refuse a mob that already drives, or
        // let a new schedule overwrite its old one.
        boolean isConductor = mob.getPersistentData().contains(TRAIN_HAT);

        if (AllItems.SCHEDULE.isIn(held)) {
            if (onServer) {
                handOverSchedule(player, mob, held, isConductor);
            }
            // consume runs on the client too, which cancels the click there even though only the
            // server changed anything.
            consume(event, player);
            return;
        }

        if (held.isEmpty() && isConductor) {
            // Only the main hand may resume or relieve; an empty off hand returns without
            // cancelling the event.
            if (event.getHand() == InteractionHand.OFF_HAND) {
                return;
            }
            if (onServer) {
                // Resume wins over relief: a paused train continues rather than
                // losing its conductor.
                if (resumePaused(mob, player)) {
                    consume(event, player);
                    return;
                }
                // takeFrom takes the consist schedule with its progress, falling back to the copy
                // on the mob, and strips all three hat keys before the hat-off packet goes out.
                CompoundTag carried = takeFrom(mob);
                PacketDistributor.sendToPlayersTrackingEntity(mob,
                        new ConductorHatPacket(mob.getId(), false));
                AllSoundEvents.playItemPickup(player);
                player.displayClientMessage(Component.translatable(
                        "loconautics.schedule.removed_conductor",
                        mob.getDisplayName()), true);
                // carried is null when neither store, runtime nor mob held a schedule; the hat is
                // removed anyway and no item is given.
                if (carried != null) {
                    ItemStack returned = AllItems.SCHEDULE.asStack();
                    returned.set(AllDataComponents.TRAIN_SCHEDULE, carried);
                    // placeItemBackInInventory finds a slot for the stack and drops it at the
                    // player when none is free.
                    player.getInventory().placeItemBackInInventory(returned);
                }
            }
            consume(event, player);
        }
    }

    @SubscribeEvent
    public static void onInteractWithBlazeDriver(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player == null || player.isSpectator()
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof BlazeBurnerBlockEntity burner)) {
            return;
        }
        if (burner.getHeatLevelFromBlock() == BlazeBurnerBlock.HeatLevel.NONE) {
            return; // no blaze in the burner
        }
        if (player.getCooldowns().isOnCooldown(AllItems.SCHEDULE.get())) {
            return;
        }
        if (subLevelAt(level, pos) == null) {
            return; // only burners on a subcar
        }

        ItemStack held = event.getItemStack();
        if (AllItems.SCHEDULE.isIn(held)) {
            if (!level.isClientSide) {
                handOverToBlaze(player, level, pos, held, burner);
            }
            // With a schedule in hand the click is cancelled on both sides, whatever the server's
            // checks decide.
            player.getCooldowns().addCooldown(AllItems.SCHEDULE.get(), 5);
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }
        // Empty hand: resume a paused train or relieve the blaze; if neither
        // applies, the click falls through to the burner as usual.
        if (held.isEmpty() && !level.isClientSide) {
            if (takeBackFromBlaze(player, level, pos, burner)) {
                player.getCooldowns().addCooldown(AllItems.SCHEDULE.get(), 5);
                event.setCancellationResult(InteractionResult.SUCCESS);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Checks run in order: a train for the subcar, a controller for this burner, then co-driver
     * join versus first driver; each denial plays the deny sound and leaves the held item
     * untouched.
     */
    private static void handOverToBlaze(Player player, Level level, BlockPos pos,
                                        ItemStack held, BlazeBurnerBlockEntity burner) {
        ServerSubLevel sub = subLevelAt(level, pos);
        SableTrain train = trainOf(sub);
        if (train == null) {
            deny(player, level, pos, "no_train");
            return;
        }
        // A null controller for this burner position is refused with burner_not_facing before any
        // schedule is read.
        AnalogControllerBlockEntity controller = ScheduleReadiness.controllerAt(sub, pos);
        if (controller == null) {
            deny(player, level, pos, "burner_not_facing");
            return;
        }
        // The consist already runs a schedule: the blaze joins as a co-driver.
        if (SableScheduleRuntime.consistKey(train) != null) {
            joinAsBlaze(player, level, pos, sub, controller, burner);
            return;
        }

        Schedule schedule = validateSchedule(player, level, pos, sub, controller, held);
        if (schedule == null) {
            return;
        }
        // The serialized schedule is stored under the train id before the runtime is assigned, so
        // takeConsistSchedule can later return the stored form.
        ScheduleProgressStore.get(level.getServer()).putSchedule(train.id(),
                schedule.write(player.registryAccess()));
        SableScheduleRuntime.assign(train.id(), schedule);
        setBlazeHat(sub, burner, pos, true);
        AllSoundEvents.CONFIRM.playOnServer(level, pos, 1.0f, 1.0f);
        TrainAdvancements.conductor(player);
        player.displayClientMessage(
                Component.translatable("loconautics.schedule.blaze_now_driver"),
                true);
        // The item is used up only here, after every check has passed.
        held.shrink(1);
    }

    /** Adds a co-driving blaze to an already-driven consist: hardware check
     *  only, no schedule of its own. */
    private static void joinAsBlaze(Player player, Level level, BlockPos pos, ServerSubLevel sub,
                                    AnalogControllerBlockEntity controller,
                                    BlazeBurnerBlockEntity burner) {
        // A burner already wearing a hat is refused instead of being joined twice.
        if (burner.hat) {
            deny(player, level, pos, "already_assigned");
            return;
        }
        if (!hardwareOk(player, level, pos, sub, controller)) {
            return;
        }
        setBlazeHat(sub, burner, pos, true);
        AllSoundEvents.CONFIRM.playOnServer(level, pos, 1.0f, 1.0f);
        player.displayClientMessage(
                Component.translatable("loconautics.schedule.blaze_co_driver"),
                true);
    }

    /** Whether {@code mob} is one of the drivers of exactly this train. */
    public static boolean drives(LivingEntity mob, UUID trainId) {
        CompoundTag data = mob.getPersistentData();
        return data.contains(TRAIN_HAT) && data.hasUUID(ADV_TRAIN)
                && data.getUUID(ADV_TRAIN).equals(trainId);
    }

    /** Resumes the conductor's train if its schedule is paused. */
    private static boolean resumePaused(LivingEntity mob, Player player) {
        CompoundTag data = mob.getPersistentData();
        return data.hasUUID(ADV_TRAIN) && announceResume(data.getUUID(ADV_TRAIN), player);
    }

    /** Lifts a pause on the train's schedule and tells the player; false when
     *  nothing was resumed. */
    private static boolean announceResume(UUID trainId, Player player) {
        if (!SableScheduleRuntime.resume(trainId)) {
            return false;
        }
        AllSoundEvents.CONFIRM.playOnServer(player.level(), player.blockPosition(), 1.0f, 1.0f);
        player.displayClientMessage(CreateLang.translateDirect("schedule.continued"), true);
        return true;
    }

    /** Resumes a paused train on this subcar, or else relieves a hatted blaze
     *  and returns the schedule to the player. False when neither applies, so
     *  an ordinary burner stays a burner. */
    private static boolean takeBackFromBlaze(Player player, Level level, BlockPos pos,
                                             BlazeBurnerBlockEntity burner) {
        SableTrain train = trainOf(subLevelAt(level, pos));
        if (train == null) {
            return false;
        }
        if (announceResume(train.id(), player)) {
            return true;
        }
        if (!burner.hat) {
            return false;
        }
        // The schedule is taken before the hat is cleared; subLevelAt is repeated because the
        // earlier lookup was not kept.
        CompoundTag tag = takeConsistSchedule(level, train.id());
        setBlazeHat(subLevelAt(level, pos), burner, pos, false);
        AllSoundEvents.playItemPickup(player);
        player.displayClientMessage(
                Component.translatable("loconautics.schedule.blaze_relieved"),
                true);
        if (tag != null) {
            ItemStack returned = AllItems.SCHEDULE.asStack();
            returned.set(AllDataComponents.TRAIN_SCHEDULE, tag);
            player.getInventory().placeItemBackInInventory(returned);
        }
        return true;
    }

    /** Relieves every driver of a disassembled subcar and hands the schedule
     *  back rather than deleting it — into {@code sender}'s empty main hand
     *  when possible, dropped at {@code dropAt} otherwise. */
    public static void returnScheduleOnDisassembly(ServerLevel level, UUID trainId,
                                                   ServerSubLevel sub, Vec3 dropAt,
                                                   @Nullable ServerPlayer sender) {
        // dropAt is floored to its block and dropSchedule adds 0.5 back, e.g. (10.7, 64.2, -3.4)
        // becomes block (10, 64, -4) and the item spawns at (10.5, 64.5, -3.5).
        BlockPos pos = BlockPos.containing(dropAt.x, dropAt.y, dropAt.z);
        CompoundTag legacy = null;
        for (Entity entity : sub.getLevel().getAllEntities()) {
            if (entity instanceof LivingEntity mob && drives(mob, trainId)) {
                // Only the first mob copy is kept; later drivers' copies are discarded with their
                // hats.
                if (legacy == null && mob.getPersistentData().contains(STATION_SCHEDULE)) {
                    legacy = mob.getPersistentData().getCompound(STATION_SCHEDULE);
                }
                stripHat(mob);
                PacketDistributor.sendToPlayersTrackingEntity(mob,
                        new ConductorHatPacket(mob.getId(), false));
            }
        }
        // The blaze drivers are relieved as well.
        for (BlazeBurnerBlockEntity burner : SubLevelBlocks.findAll(sub, BlazeBurnerBlockEntity.class)) {
            if (burner.hat) {
                setBlazeHat(sub, burner, burner.getBlockPos(), false);
            }
        }
        CompoundTag tag = takeConsistSchedule(level, trainId);
        handBackSchedule(level, pos, tag != null ? tag : legacy, sender);
    }

    /**
     * The schedule goes to the player's inventory only when a sender exists and their main hand is
     * empty; otherwise it is dropped even if the inventory has room.
     */
    private static void handBackSchedule(ServerLevel level, BlockPos at,
                                         @Nullable CompoundTag tag,
                                         @Nullable ServerPlayer sender) {
        if (tag == null) {
            return;
        }
        if (sender != null && sender.getMainHandItem().isEmpty()) {
            ItemStack returned = AllItems.SCHEDULE.asStack();
            returned.set(AllDataComponents.TRAIN_SCHEDULE, tag);
            sender.getInventory().placeItemBackInInventory(returned);
            AllSoundEvents.playItemPickup(sender);
            return;
        }
        dropSchedule(level, at, tag);
    }

    /** Shift+right-click a station with a schedule: named stations append a
     *  destination stop. */
    @SubscribeEvent
    public static void onStampStation(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        if (player == null || player.isSpectator()
                || event.getHand() != InteractionHand.MAIN_HAND
                || !player.isShiftKeyDown()) {
            return;
        }
        ItemStack held = event.getItemStack();
        if (!AllItems.SCHEDULE.isIn(held)) {
            return;
        }
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof StationBlockEntity station)) {
            return;
        }
        if (player.getCooldowns().isOnCooldown(AllItems.SCHEDULE.get())) {
            return;
        }
        if (!level.isClientSide) {
            addStop(player, level, pos, held, station);
        }
        player.getCooldowns().addCooldown(AllItems.SCHEDULE.get(), 5);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    /**
     * A station missing or with a blank name is denied; a stack with no schedule starts an empty
     * one, so the first stamp creates a one-stop schedule.
     */
    private static void addStop(Player player, Level level, BlockPos pos,
                                ItemStack held, StationBlockEntity station) {
        GlobalStation global = station.getStation();
        if (global == null || global.name.isBlank()) {
            deny(player, level, pos, "station_unnamed");
            return;
        }
        Schedule schedule = readSchedule(player, held);
        if (schedule == null) {
            schedule = new Schedule();
        }
        CompoundTag data = new CompoundTag();
        // The destination's data is a compound with the station name under "Text", set through
        // setData like a loaded instruction.
        data.putString("Text", global.name);
        DestinationInstruction destination = new DestinationInstruction();
        destination.setData(player.registryAccess(), data);
        // The new stop gets one condition group holding a single ScheduledDelay with its default
        // settings.
        List<ScheduleWaitCondition> initialConditions = new ArrayList<>();
        initialConditions.add(new ScheduledDelay());
        List<List<ScheduleWaitCondition>> conditions = new ArrayList<>();
        conditions.add(initialConditions);
        schedule.entries.add(new ScheduleEntry(destination, conditions));
        // The held stack is rewritten in place and not shrunk, so stamping stations one after
        // another builds up a single schedule.
        held.set(AllDataComponents.TRAIN_SCHEDULE, schedule.write(player.registryAccess()));
        AllSoundEvents.CONFIRM.playOnServer(level, pos, 1.0f, 1.0f);
        player.displayClientMessage(Component.translatable(
                "loconautics.schedule.stop_added",
                Component.literal(global.name)), true);
    }

    /** Sends the conductor hat to players who start tracking the mob. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof LivingEntity mob)
                || !mob.getPersistentData().contains(TRAIN_HAT)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer sp) {
            PacketDistributor.sendToPlayer(sp, new ConductorHatPacket(mob.getId(), true));
        }
    }

    // ---- Handover --------------------------------------------------------

    private static void handOverSchedule(Player player, LivingEntity mob, ItemStack held,
                                         boolean isConductor) {
        Level level = player.level();
        BlockPos at = mob.blockPosition();
        ServerSubLevel sub = subLevelOf(mob.getVehicle());
        SableTrain train = trainOf(sub);
        // Worked out once: it decides both the refusal above and whether the mob only co-drives
        // below.
        boolean shared = train != null && SableScheduleRuntime.consistKey(train) != null;
        // An already-hatted mob is denied without a train or on a driven
        // consist; otherwise the new schedule overwrites its old one below.
        if (isConductor && (train == null || shared)) {
            deny(player, level, at, "already_conductor");
            return;
        }
        AnalogControllerBlockEntity controller = sub == null ? null
                : ScheduleReadiness.controllerAt(sub, BlockPos.containing(mob.getVehicle().position()));
        if (controller == null) {
            deny(player, level, at, "seat_not_facing");
            return;
        }
        // Checked after the controller, so a seat not facing one reports seat_not_facing even when
        // no train was found.
        if (train == null) {
            deny(player, level, at, "no_train");
            return;
        }
        // Second mob, same train: the running schedule stays untouched and the
        // new mob only co-drives.
        if (shared) {
            joinAsMob(player, mob, at, sub, controller, train);
            return;
        }
        Schedule schedule = validateSchedule(player, level, at, sub, controller, held);
        if (schedule == null) {
            return;
        }
        CompoundTag written = schedule.write(player.registryAccess());

        // Hat flag and train id are written before the store and runtime, so drives, relief and
        // disassembly can find this mob afterwards.
        mob.getPersistentData().putBoolean(TRAIN_HAT, true);
        mob.getPersistentData().putUUID(ADV_TRAIN, train.id());
        ScheduleProgressStore.get(level.getServer()).putSchedule(train.id(), written);
        SableScheduleRuntime.assign(train.id(), schedule);

        PacketDistributor.sendToPlayersTrackingEntity(mob,
                new ConductorHatPacket(mob.getId(), true));
        AllSoundEvents.CONFIRM.playOnServer(level, at, 1.0f, 1.0f);
        TrainAdvancements.conductor(player);
        player.displayClientMessage(Component.translatable(
                "loconautics.schedule.now_conductor", mob.getDisplayName()), true);
        held.shrink(1);
    }

    /** Adds a co-driver's hat to an already-driven consist — hardware check
     *  only, no schedule of its own. */
    private static void joinAsMob(Player player, LivingEntity mob, BlockPos at,
                                  ServerSubLevel sub,
                                  AnalogControllerBlockEntity controller, SableTrain train) {
        Level level = player.level();
        if (!hardwareOk(player, level, at, sub, controller)) {
            return;
        }
        mob.getPersistentData().putBoolean(TRAIN_HAT, true);
        mob.getPersistentData().putUUID(ADV_TRAIN, train.id());
        PacketDistributor.sendToPlayersTrackingEntity(mob,
                new ConductorHatPacket(mob.getId(), true));
        AllSoundEvents.CONFIRM.playOnServer(level, at, 1.0f, 1.0f);
        player.displayClientMessage(Component.translatable(
                "loconautics.schedule.co_driver", mob.getDisplayName()), true);
    }

    /** Locomotive hardware check shared by every driver seat; denies with the
     *  check's message key on failure. */
    private static boolean hardwareOk(Player player, Level level, BlockPos at,
                                      ServerSubLevel sub, AnalogControllerBlockEntity controller) {
        // On failure the result's message key is appended to "loconautics.schedule." by deny; the
        // return value repeats ok() for the caller.
        LocomotiveHardware.Result hardware = LocomotiveHardware.validate(sub, controller);
        if (!hardware.ok()) {
            deny(player, level, at, hardware.messageKey());
        }
        return hardware.ok();
    }

    /** {@link #hardwareOk} plus a readable stop list — only the first driver of
     *  a consist must carry a schedule. */
    private static Schedule validateSchedule(Player player, Level level, BlockPos at,
                                             ServerSubLevel sub,
                                             AnalogControllerBlockEntity controller,
                                             ItemStack held) {
        if (!hardwareOk(player, level, at, sub, controller)) {
            return null;
        }
        Schedule schedule = readSchedule(player, held);
        if (schedule == null || schedule.entries.isEmpty()) {
            deny(player, level, at, "no_stops");
            return null;
        }
        return schedule;
    }

    /**
     * Null when the stack has no schedule component; otherwise the schedule is decoded with the
     * player's registry access.
     */
    public static Schedule readSchedule(Player player, ItemStack stack) {
        if (!stack.has(AllDataComponents.TRAIN_SCHEDULE))
            return null;
        return Schedule.fromTag(player.registryAccess(), stack.get(AllDataComponents.TRAIN_SCHEDULE));
    }

    /**
     * Plays the deny sound at the given position and shows the prefixed message on the player's
     * action bar.
     */
    private static void deny(Player player, Level level, BlockPos at, String messageKey) {
        AllSoundEvents.DENY.playOnServer(level, at, 1.0f, 1.0f);
        player.displayClientMessage(Component.translatable(
                "loconautics.schedule." + messageKey), true);
    }

    // ---- Join: replay the blaze hats to a newly joined player --------------

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        for (SableTrain train : SableTrainRegistry.all()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
            UUID id = train.car().subLevelId();
            if (container == null || id == null
                    || !(container.getSubLevel(id) instanceof ServerSubLevel sub) || sub.isRemoved()) {
                continue;
            }
            for (BlazeConductorHatPacket packet : blazeHats(sub)) {
                PacketDistributor.sendToPlayer(player, packet);
            }
        }
    }

    // ---- Blaze hat replication ------------------------------------------

    /** Broadcasts every blaze hat on the subcar to all players. */
    public static void broadcastBlazeHats(ServerSubLevel sub) {
        for (BlazeConductorHatPacket packet : blazeHats(sub)) {
            PacketDistributor.sendToAllPlayers(packet);
        }
    }

    private static List<BlazeConductorHatPacket> blazeHats(ServerSubLevel sub) {
        List<BlazeConductorHatPacket> packets = new ArrayList<>();
        // Scans the subcar for burners and keeps those whose hat is set, each packet carrying the
        // subcar id and burner position.
        for (BlazeBurnerBlockEntity burner : SubLevelBlocks.findAll(sub, BlazeBurnerBlockEntity.class)) {
            if (burner.hat) {
                packets.add(new BlazeConductorHatPacket(sub.getUniqueId(), burner.getBlockPos(), true));
            }
        }
        return packets;
    }

    /**
     * Sets the field, calls notifyUpdate on the burner, and, when the subcar is known, sends the
     * change to all players rather than just those nearby.
     */
    private static void setBlazeHat(@Nullable ServerSubLevel sub, BlazeBurnerBlockEntity burner,
                                    BlockPos pos, boolean hat) {
        burner.hat = hat;
        burner.notifyUpdate();
        if (sub != null) {
            PacketDistributor.sendToAllPlayers(
                    new BlazeConductorHatPacket(sub.getUniqueId(), pos, hat));
        }
    }

    /**
     * Null-safe: a missing seat yields no subcar.
     */
    private static ServerSubLevel subLevelOf(Entity seat) {
        return seat == null ? null
                : subLevelAt(seat.level(), BlockPos.containing(seat.position()));
    }

    /**
     * Scans the registered trains for the subcar in {@code level} whose plot
     * contains {@code at}.
     */
    private static ServerSubLevel subLevelAt(Level level, BlockPos at) {
        for (SableTrain train : SableTrainRegistry.all()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(train.level());
            if (container == null) {
                continue;
            }
            UUID id = train.car().subLevelId();
            if (id != null && container.getSubLevel(id) instanceof ServerSubLevel sub
                    && !sub.isRemoved() && sub.getLevel() == level
                    && sub.getPlot().getBoundingBox().contains(at.getX(), at.getY(), at.getZ())) {
                return sub;
            }
        }
        return null;
    }

    /**
     * Null-safe wrapper: no subcar means no train.
     */
    private static SableTrain trainOf(ServerSubLevel sub) {
        return sub == null ? null : SableTrainRegistry.bySubLevel(sub.getUniqueId());
    }

    /** Relief: a driver dismounts. */
    @SubscribeEvent
    public static void onDismount(EntityMountEvent event) {
        if (!event.isDismounting() || event.getLevel().isClientSide) {
            return;
        }
        if (!(event.getEntityMounting() instanceof LivingEntity mob)
                || !mob.getPersistentData().contains(TRAIN_HAT)) {
            return;
        }
        relieveAndDrop(mob);
        PacketDistributor.sendToPlayersTrackingEntity(mob,
                new ConductorHatPacket(mob.getId(), false));
    }

    /** Relief: a driver dies. */
    @SubscribeEvent
    public static void onConductorDeath(LivingDeathEvent event) {
        LivingEntity mob = event.getEntity();
        if (mob.level().isClientSide || !mob.getPersistentData().contains(TRAIN_HAT)) {
            return;
        }
        relieveAndDrop(mob);
        PacketDistributor.sendToPlayersTrackingEntity(mob,
                new ConductorHatPacket(mob.getId(), false));
    }

    /** Relief: a blaze driver's burner is broken. The shared schedule is
     *  dropped only when no driver of the consist remains. */
    @SubscribeEvent
    public static void onBreakBlazeDriver(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide) {
            return;
        }
        BlockPos pos = event.getPos();
        if (!(level.getBlockEntity(pos) instanceof BlazeBurnerBlockEntity burner) || !burner.hat) {
            return;
        }
        // Reverse lookup: this burner's train, to judge whether drivers of
        // the same consist remain.
        SableTrain train = trainOf(subLevelAt(level, pos));
        if (train == null || level.getServer() == null) {
            return;
        }
        setBlazeHat(subLevelAt(level, pos), burner, pos, false);
        if (stillDriven(train)) {
            return;
        }
        // Runs only when stillDriven finds no driver left; the schedule with progress drops at the
        // broken burner's block.
        dropSchedule(level, pos, takeConsistSchedule(level, train.id()));
    }

    /** A legacy hat carrying its own schedule is seeded into the progress store
     *  when the mob joins the level, and the schedule is removed from the mob. */
    @SubscribeEvent
    public static void onConductorLoaded(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide
                || !(event.getEntity() instanceof LivingEntity mob)) {
            return;
        }
        CompoundTag data = mob.getPersistentData();
        if (!data.contains(TRAIN_HAT) || !data.hasUUID(ADV_TRAIN) || !data.contains(STATION_SCHEDULE)) {
            return;
        }
        MinecraftServer server = event.getLevel().getServer();
        if (server == null) {
            return;
        }
        UUID trainId = data.getUUID(ADV_TRAIN);
        ScheduleProgressStore store = ScheduleProgressStore.get(server);
        if (!store.hasSchedule(trainId)) {
            store.putSchedule(trainId, data.getCompound(STATION_SCHEDULE));
        }
        data.remove(STATION_SCHEDULE);
    }

    // ---- Relief ----------------------------------------------------------

    /** Drops the mob's schedule at its feet only when no other driver still
     *  drives the consist; otherwise the mob just loses its hat. */
    private static void relieveAndDrop(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        // A train id with no registered train gives null, which skips the shared check and drops
        // the schedule.
        SableTrain car = data.hasUUID(ADV_TRAIN) ? SableTrainRegistry.get(data.getUUID(ADV_TRAIN)) : null;
        data.remove(TRAIN_HAT);
        if (car != null && stillDriven(car)) {
            LoconauticsConstants.LOGGER.info("[schedshare] conductor on {} left, "
                    + "the consist schedule stays with the other drivers",
                    LogFormat.shortId(car.id()));
            stripHat(mob);
            return;
        }
        dropSchedule(mob.level(), mob.blockPosition(), takeFrom(mob));
    }

    /** Takes the conductor's schedule with its progress from the consist,
     *  falling back to a legacy schedule on the mob, and strips the hat. */
    @Nullable
    private static CompoundTag takeFrom(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        CompoundTag tag = data.hasUUID(ADV_TRAIN)
                ? takeConsistSchedule(mob.level(), data.getUUID(ADV_TRAIN)) : null;
        if (tag == null && data.contains(STATION_SCHEDULE)) {
            tag = data.getCompound(STATION_SCHEDULE); // legacy fallback
        }
        stripHat(mob);
        return tag;
    }

    /** Takes the consist's schedule: the stored one, or the live runtime's when
     *  none is stored, stamped with the current progress. Store slot and
     *  runtime are cleared — the schedule has left the train. */
    @Nullable
    private static CompoundTag takeConsistSchedule(Level level, UUID carId) {
        MinecraftServer server = level.getServer();
        if (server == null) {
            return null;
        }
        // The consist key, not the car id, indexes store and runtime, so any car of a consist
        // reaches the shared schedule; withProgress tolerates a null key.
        UUID key = SableScheduleRuntime.consistKey(carId);
        ScheduleProgressStore store = ScheduleProgressStore.get(server);
        CompoundTag tag = store.getSchedule(key);
        SableScheduleRuntime runtime = SableScheduleRuntime.get(key);
        if (tag == null && runtime != null && runtime.schedule != null) {
            tag = runtime.schedule.write(server.registryAccess());
        }
        tag = withProgress(key, tag);
        SableScheduleRuntime.clear(key);
        store.remove(key);
        return tag;
    }

    /** Whether any car of the consist still has a driven controller. */
    private static boolean stillDriven(SableTrain car) {
        for (SableTrain mate : SableScheduleRuntime.consistCars(car)) {
            if (ScheduleReadiness.drivenController(SableTrainDriver.axleSub(mate), mate.id()) != null) {
                return true;
            }
        }
        return false;
    }

    /** Stamps the live runtime's current entry onto a copy of the schedule. */
    @Nullable
    private static CompoundTag withProgress(@Nullable UUID trainId,
                                             @Nullable CompoundTag tag) {
        if (tag == null || trainId == null) {
            return tag;
        }
        SableScheduleRuntime runtime = SableScheduleRuntime.get(trainId);
        if (runtime == null) {
            return tag; // no live runtime: keep the stored progress
        }
        CompoundTag out = tag.copy();
        out.putInt("Progress", runtime.currentEntry);
        return out;
    }

    /**
     * Null tags are ignored; the item spawns at the centre of the block.
     */
    static void dropSchedule(Level level, BlockPos pos, @Nullable CompoundTag tag) {
        if (tag == null) {
            return;
        }
        ItemStack stack = AllItems.SCHEDULE.asStack();
        stack.set(AllDataComponents.TRAIN_SCHEDULE, tag);
        Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
    }

    /**
     * Removes all three keys but sends no packet; callers send the hat-off update themselves.
     */
    private static void stripHat(LivingEntity mob) {
        CompoundTag data = mob.getPersistentData();
        data.remove(TRAIN_HAT);
        data.remove(STATION_SCHEDULE);
        data.remove(ADV_TRAIN);
    }

    /**
     * Sets the 5-tick schedule cooldown, a quarter second at 20 ticks per second, and cancels the
     * event with a success result.
     */
    private static void consume(PlayerInteractEvent.EntityInteractSpecific event, Player player) {
        player.getCooldowns().addCooldown(AllItems.SCHEDULE.get(), 5);
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

}
