/*
 * Wires the mod into NeoForge at startup and during play. The constructor registers content, two
 * config files and listeners on the mod bus and the game bus. Later, commonSetup registers
 * per-train state stores, strand remaps, rope managers and their physics-tick hooks, coupling
 * providers and detachers. Each server sub-level container that becomes ready gets strand
 * trackers, watchers and a removal observer. The remaining handlers clear static state when the
 * server stops, add a generated pack, add data reload listeners and push loaded data to clients on
 * datapack sync.
 */
package com.rallarel.loconautics;

import com.rallarel.loconautics.common.ConnectorDetachers;
import com.rallarel.loconautics.common.generated.ColorVariantPack;
import com.rallarel.loconautics.common.railway.PointOverrides;
import com.rallarel.loconautics.common.railway.SignalOverrides;
import com.rallarel.loconautics.common.strand.RemovedSubLevels;
import com.rallarel.loconautics.common.strand.RopeManager;
import com.rallarel.loconautics.common.strand.StrandKind;
import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.common.strand.StrandTrackingSystem;
import com.rallarel.loconautics.common.turntable.TurntableRegistry;
import com.rallarel.loconautics.compat.cbc.CbcRecoilHandler;
import com.rallarel.loconautics.compat.computercraft.LoconauticsCCPlugin;
import com.rallarel.loconautics.compat.create.patch.PloughWorldActor;
import com.rallarel.loconautics.compat.create.patch.RollerWorldActor;
import com.rallarel.loconautics.compat.simulated.SpringTwistLinks;
import com.rallarel.loconautics.config.ExperimentalConfig;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.bearingaxle.BogeyShaftPlacement;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerBodyInlet;
import com.rallarel.loconautics.content.boiler.BoilerTags;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyStyles;
import com.rallarel.loconautics.content.boiler.slant.SlantPlacement;
import com.rallarel.loconautics.content.buffer.BufferBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelDriveBus;
import com.rallarel.loconautics.content.controls.panel.target.PanelSignals;
import com.rallarel.loconautics.content.controls.panel.target.RedstoneTargets;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.hatch.HullsteelSocketBridge;
import com.rallarel.loconautics.content.hose.HoseStrandRemap;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;
import com.rallarel.loconautics.content.hose.spray.HoseSprayLoader;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntities;
import com.rallarel.loconautics.content.hose.spray.interaction.HoseSprayInteractions;
import com.rallarel.loconautics.content.hose.spray.interaction.VanillaHoseSprayInteractions;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.knuckle.KnuckleBlockEntity;
import com.rallarel.loconautics.content.knuckle.KnuckleConnectionManager;
import com.rallarel.loconautics.content.knuckle.KnuckleDetacher;
import com.rallarel.loconautics.content.knuckle.KnuckleJoint;
import com.rallarel.loconautics.content.locomotiveready.LocomotiveReadyWorld;
import com.rallarel.loconautics.content.schedule.SableScheduleRuntime;
import com.rallarel.loconautics.content.schedule.map.ChunkColorSamplerHandler;
import com.rallarel.loconautics.content.schedule.map.MapColorStorage;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrandRemap;
import com.rallarel.loconautics.content.screwlink.rope.ScrewLinkRopeManager;
import com.rallarel.loconautics.content.smokestack.SmokestackPlacement;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandRemap;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRope;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.content.turntablebearing.TurntableCogPlacement;
import com.rallarel.loconautics.foundation.LoconauticsStress;
import com.rallarel.loconautics.foundation.debug.DebugLogFilter;
import com.rallarel.loconautics.network.packets.attachment.HoseSprayColorSyncPacket;
import com.rallarel.loconautics.network.packets.boiler.BoilerContributionsSyncPacket;
import com.rallarel.loconautics.network.packets.variantpicker.VariantFamilySyncPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.registry.LoconauticsSounds;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.coupling.BlockEntityCouplingProvider;
import com.rallarel.loconautics.trainphysics.coupling.CouplerTwist;
import com.rallarel.loconautics.trainphysics.coupling.RopeCouplingProvider;
import com.rallarel.loconautics.trainphysics.coupling.ScrewLinkCouplingProvider;
import com.rallarel.loconautics.trainphysics.coupling.SteelCableCouplingProvider;
import com.rallarel.loconautics.trainphysics.debug.RailDebug;
import com.rallarel.loconautics.trainphysics.debug.force.ForceTrace;
import com.rallarel.loconautics.trainphysics.drive.CarriageCollisions;
import com.rallarel.loconautics.trainphysics.drive.ExternalForceDerail;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.drive.SeatBlend;
import com.rallarel.loconautics.trainphysics.drive.TrainDerailment;
import com.rallarel.loconautics.trainphysics.glue.CarriageRoll;
import com.rallarel.loconautics.trainphysics.glue.RailGlue;
import com.rallarel.loconautics.trainphysics.glue.RailSnap;
import com.rallarel.loconautics.trainphysics.glue.WheelSupports;
import com.rallarel.loconautics.trainphysics.portal.TrainPortalCrossing;
import com.rallarel.loconautics.trainphysics.spawn.ArticulationLinks;
import com.rallarel.loconautics.trainphysics.spawn.RerailApproach;
import com.rallarel.loconautics.trainphysics.spawn.RerailBalance;
import com.rallarel.loconautics.trainphysics.spawn.SubLevelSplitWatcher;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.rallarel.loconautics.trainphysics.state.GhostCreateStep;
import com.rallarel.loconautics.trainphysics.state.TrainResidency;
import com.rallarel.loconautics.trainphysics.state.TravelSignSeed;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.contraptions.chassis.StickerBlockEntity;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.simulated_team.simulated.content.blocks.docking_connector.DockingConnectorBlockEntity;
import dev.simulated_team.simulated.content.blocks.spring.SpringBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@Mod("loconautics")
public final class Loconautics {
    public Loconautics(IEventBus modEventBus, ModContainer modContainer) {
        // Called before any registry or listener is set up, so it runs ahead of everything else
        // this constructor starts.
        DebugLogFilter.install();
        LoconauticsRegistries.register(modEventBus);
        // The experimental condition is registered on the mod bus right after the main registries
        // and before any content group.
        com.rallarel.loconautics.common.experimental.ExperimentalCondition.register(modEventBus);
        BoilerBlocks.register(modEventBus);
        // Some content groups take the mod bus and others use a no-argument init, so the two call
        // styles are mixed in this list.
        BoilerBogeyStyles.init();
        CeriseneBlocks.register(modEventBus);
        HoseSprayEntities.register(modEventBus);
        LocomotiveReadyWorld.register(modEventBus);
        IndustrialBlocks.init();
        DashboardBlocks.init();
        BufferBlocks.init();
        SmallEngineBlocks.init();
        com.rallarel.loconautics.content.conductorshat.ConductorsHats.init();
        com.rallarel.loconautics.content.conductorshat.ConductorsGoggles.init();
        LoconauticsSounds.register(modEventBus);
        // commonSetup is only queued here and runs later, when FMLCommonSetupEvent fires after
        // registration; anything it registers is not available during construction.
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerCapabilities);
        modEventBus.addListener(RedstoneTargets::register);
        modEventBus.addListener(com.rallarel.loconautics.network.LoconauticsPackets::register);
        modEventBus.addListener(com.rallarel.loconautics.content.boiler.FuelGrades::register);
        modEventBus.addListener(com.rallarel.loconautics.trainphysics.wheels.GhostWheelProfiles::register);
        // Each listener added to the mod bus here receives lifecycle or registration events, while
        // the NeoForge.EVENT_BUS listeners below receive game events such as server stop, reload
        // and player login.
        modEventBus.addListener(this::onAddPackFinders);
        modEventBus.addListener(com.rallarel.loconautics.trainphysics.state.StationChunkTickets::register);
        // The server config goes under the default file name with SERVER type, which NeoForge
        // keeps per world, while the experimental spec is COMMON and saved as
        // loconautics-experimental.toml.
        modContainer.registerConfig(ModConfig.Type.SERVER, LoconauticsConfig.SERVER_SPEC);
        modContainer.registerConfig(ModConfig.Type.COMMON, ExperimentalConfig.SPEC, "loconautics-experimental.toml");
        NeoForge.EVENT_BUS.addListener(this::onServerStopped);
        NeoForge.EVENT_BUS.addListener(this::onAddReloadListeners);
        NeoForge.EVENT_BUS.addListener(this::onDatapackSync);
        NeoForge.EVENT_BUS.addListener(SlantPlacement::onUse);
        // Only detonations in a ServerLevel push sub-levels, using the explosion's center and
        // radius, so client-side explosions are skipped.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.level.ExplosionEvent.Detonate e) -> { if (e.getLevel() instanceof net.minecraft.server.level.ServerLevel l) com.rallarel.loconautics.content.explosive.ExplosionSubLevelPush.apply(l, e.getExplosion().center(), e.getExplosion().radius()); });
        // Registering an instance rather than a method reference makes its @SubscribeEvent methods
        // the handlers.
        NeoForge.EVENT_BUS.register(new ChunkColorSamplerHandler());
        // Both login and dimension change call PortalEntry.sendAll for a server player, so the
        // player is resent that data whenever they enter a level.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) -> { if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) com.rallarel.loconautics.trainphysics.portal.PortalEntry.sendAll(p); });
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent e) -> { if (e.getEntity() instanceof net.minecraft.server.level.ServerPlayer p) com.rallarel.loconautics.trainphysics.portal.PortalEntry.sendAll(p); });
    }

    /**
     * Each provider maps a block entity type to a handler per queried side, and a null side means
     * an unsided query; returning null means no capability on that side.
     */
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // A hose winch exposes its fluid handler only to unsided queries and its fluidInputSide,
        // so for example a pipe touching any other face finds no handler.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                LoconauticsRegistries.HOSE_WINCH_BE.get(),
                (be, side) -> side == null || side == be.fluidInputSide()
                        ? be.getHoseFluidHandler() : null);

        // A hose connector answers only on its plate side or unsided, and hands out its link
        // handler instead of a tank.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                LoconauticsRegistries.HOSE_CONNECTOR_BE.get(),
                (be, side) -> side == null || side == be.plateSide()
                        ? be.getLinkHandler() : null);

        // The barrel pipe connector ignores the side and exposes the same handler on all faces.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                BoilerBlocks.BARREL_PIPE_CONNECTOR_BE.get(),
                (be, side) -> be
                        .getFluidHandler());

        // A provider is attached to every registered block, and block tags are checked per query,
        // so any state currently tagged as boiler body or firebox gets a new BoilerBodyInlet for
        // its position and all other states get null.
        for (Block block : BuiltInRegistries.BLOCK) {
            event.registerBlock(
                    Capabilities.FluidHandler.BLOCK,
                    (level, pos, state, be, side) -> !state.is(BoilerTags.BOILER_BODY)
                            && !state.is(BoilerTags.BOILER_FIREBOX)
                            ? null : new BoilerBodyInlet(level, pos),
                    block);
        }

        // The small engine decides per side itself, so any side rule lives in fluidHandler.
        event.registerBlockEntity(
                Capabilities.FluidHandler.BLOCK,
                SmallEngineBlocks.ENGINE_BE.get(),
                (be, side) -> be.fluidHandler(side));

        // Only the primary firebox stocker exposes its input handler, and non-primary stockers
        // return null on every side.
        event.registerBlockEntity(
                Capabilities.ItemHandler.BLOCK,
                BoilerBlocks.FIREBOX_STOCKER_BE.get(),
                (be, side) -> be.isPrimary()
                        ? be.inputHandler() : null);

        // Hullsteel and ComputerCraft capability hooks run only when those mods are loaded.
        if (ModList.get().isLoaded("hullsteel")) {
            HullsteelSocketBridge.registerCapabilities(event);
        }
        if (ModList.get().isLoaded("computercraft")) {
            LoconauticsCCPlugin.onRegisterCapabilities(event);
        }
    }

    // Hook a server sub-level container up to the strand, knuckle, buffer and removal watchers.
    private static void onSubLevelContainerReady(Level level, SubLevelContainer container) {
        // Client containers return here at once, so trackers, watchers and the observer are
        // attached only on the server side.
        if (!(container instanceof ServerSubLevelContainer serverContainer)) return;

        // One strand tracking plugin each for steel cables and winch hoses.
        serverContainer.trackingSystem().addTrackingPlugin(
                new StrandTrackingSystem<>(serverContainer.getLevel(), SteelCableRope::kind, SteelCableRopeManager::get));
        // The hose plugin reports a fixed WINCH_HOSE kind for every rope, whereas the steel cable
        // plugin asks each rope for its own kind.
        serverContainer.trackingSystem().addTrackingPlugin(
                new StrandTrackingSystem<>(serverContainer.getLevel(), rope -> StrandKind.WINCH_HOSE, HoseRopeManager::get));
        // A third plugin tracks screw links with a fixed SCREW_LINK kind, giving one plugin per
        // rope manager registered in commonSetup.
        serverContainer.trackingSystem().addTrackingPlugin(new StrandTrackingSystem<>(serverContainer.getLevel(), rope -> StrandKind.SCREW_LINK, ScrewLinkRopeManager::get));

        // Knuckles, buffers and removed sub-levels each install their own watcher on this same
        // container.
        KnuckleConnectionManager.watch(serverContainer);
        com.rallarel.loconautics.content.buffer.BufferContactManager.watch(serverContainer);
        RemovedSubLevels.watch(serverContainer);
        // A removed sub-level's plough and roller caches go with it.
        serverContainer.addObserver(new SubLevelObserver() {
            @Override
            public void onSubLevelRemoved(SubLevel subLevel, SubLevelRemovalReason reason) {
                // Both caches are keyed by the sub-level's unique id, and the removal reason is
                // ignored, so every kind of removal invalidates them.
                PloughWorldActor.invalidate(subLevel.getUniqueId());
                RollerWorldActor.invalidate(subLevel.getUniqueId());
            }
        });
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        LoconauticsConstants.LOGGER.info("Loconautics common setup");
        BogeyShaftPlacement.init();
        SmokestackPlacement.init();
        LoconauticsStress.register();
        // enqueueWork defers the goggles registration to the main thread after the possibly
        // parallel setup handlers finish, while the calls around it run directly in this handler.
        event.enqueueWork(com.rallarel.loconautics.content.conductorshat.ConductorsGoggles::registerWearing);

        // Hullsteel and ComputerCraft are installed only when those mods are present, matching the
        // capability registration above.
        if (ModList.get().isLoaded("hullsteel")) {
            HullsteelSocketBridge.install();
        }
        if (ModList.get().isLoaded("computercraft")) {
            LoconauticsCCPlugin.install();
        }

        ForceTrace.register();
        // Per-train state stores handed to the cart lifecycle.
        CartLifecycle.register(
                RailGlue.STORE, WheelSupports.STORE, CarriageRoll.STORE, RailSnap.STORE, SeatBlend.STORE, CouplerTwist.STORE,
                RerailApproach.STORE, RerailBalance.STORE, ExternalForceDerail.STORE, TrainDerailment.STORE,
                GhostWheelBodies.STORE, SubLevelSplitWatcher.IGNORED_STORE, new TravelSignSeed(),
                GhostCreateStep.STORE, TrainResidency.STORE, SableScheduleRuntime.REPLAN_ON_RESEAT,
                TrainPortalCrossing.STORE);
        // One remap is registered per strand kind: steel cable, hose and screw link, mirroring the
        // three tracking plugins.
        StrandRemap.register(SteelCableStrandRemap.INSTANCE);
        StrandRemap.register(HoseStrandRemap.INSTANCE);
        StrandRemap.register(ScrewLinkStrandRemap.INSTANCE);
        // Turntable cog placement and the maneuver editor instruction are deferred to the main
        // thread like the goggles above.
        event.enqueueWork(TurntableCogPlacement::register);
        event.enqueueWork(com.rallarel.loconautics.compat.create.ManeuverEditorInstruction::register);
        com.rallarel.loconautics.trainphysics.drive.SableTrainDriver.register();
        // Rope managers, each also ticked on the sub-level physics tick.
        RopeManager.register(HoseRopeManager::get);
        RopeManager.register(SteelCableRopeManager::get);
        RopeManager.register(ScrewLinkRopeManager::get);
        // Every rope manager gets a physics-tick hook, and roller, plough and the knuckle rail
        // coupler also run there.
        SableEventPlatform.INSTANCE.onPhysicsTick(HoseRopeManager::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPhysicsTick(SteelCableRopeManager::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPhysicsTick(ScrewLinkRopeManager::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPhysicsTick(RollerWorldActor::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPhysicsTick(PloughWorldActor::onPhysicsTick);
        SableEventPlatform.INSTANCE.onPhysicsTick(com.rallarel.loconautics.content.knuckle.KnuckleRailCoupler::solve);
        // This is where onSubLevelContainerReady is hooked in, so the trackers and observers above
        // depend on this call.
        SableEventPlatform.INSTANCE.onSubLevelContainerReady(Loconautics::onSubLevelContainerReady);
        SubLevelSplitWatcher.registerSplitListener();
        HoseSprayInteractions.setBuiltin(VanillaHoseSprayInteractions::register);
        // Built-in interactions are set first, then rebuild runs at once with a no-op callback.
        HoseSprayInteractions.rebuild(() -> {});
        // Each provider tells TrainConsist how to find the partner sub-level of one kind of link,
        // as a block entity class, a partner-id getter and a predicate for whether the link
        // counts.
        TrainConsist.registerProvider(new RopeCouplingProvider());
        // Every spring counts as a coupling, because its predicate is always true, and its twist
        // link comes from SpringTwistLinks.
        TrainConsist.registerProvider(new BlockEntityCouplingProvider<>(
                SpringBlockEntity.class,
                SpringBlockEntity::getPartnerSubLevelID,
                spring -> true).twist(SpringTwistLinks::link));
        // Knuckles count only while connected, and the twist link is built by the knuckle itself
        // from the owning side.
        TrainConsist.registerProvider(new BlockEntityCouplingProvider<>(
                KnuckleBlockEntity.class,
                KnuckleBlockEntity::getPartnerSubLevelId,
                KnuckleBlockEntity::isConnected).twist((own, knuckle) -> knuckle.twistLink(own)));
        // Docking connectors count only when they have another connector, and they are treated as
        // welded only while locked.
        TrainConsist.registerProvider(new BlockEntityCouplingProvider<>(
                DockingConnectorBlockEntity.class,
                connector -> connector.otherConnectorSubLevelId,
                DockingConnectorBlockEntity::hasOtherConnector).welded(DockingConnectorBlockEntity::isLocked));
        // A Create sticker always counts as a welded coupling to its partner sub-level.
        TrainConsist.registerProvider(new BlockEntityCouplingProvider<>(
                StickerBlockEntity.class,
                sticker -> ((com.rallarel.loconautics.compat.create.CreateStickerExtension) sticker).loconautics$getPartnerSubLevelId(),
                sticker -> true).welded(sticker -> true));
        TrainConsist.registerProvider(new SteelCableCouplingProvider());
        TrainConsist.registerProvider(new ScrewLinkCouplingProvider());
        ArticulationLinks.registerProviders();
        // The knuckle detacher is the only detacher registered here.
        ConnectorDetachers.register(new KnuckleDetacher());
        // The Create Big Cannons recoil listener is added during common setup, and only when that
        // mod is loaded.
        if (ModList.get().isLoaded("createbigcannons")) {
            NeoForge.EVENT_BUS.addListener(CbcRecoilHandler::onEntityJoinLevel);
        }
    }

    private void onServerStopped(ServerStoppedEvent event) {
        // Clear static state so it does not leak into the next server; each hook runs on its own.
        runStopHook("PanelDriveBus", PanelDriveBus::clear);
        runStopHook("PanelSignals", PanelSignals::clear);
        // Map colour storage is closed rather than cleared, unlike most other hooks here.
        runStopHook("MapColorStorage", MapColorStorage::closeAll);
        runStopHook("ForceTrace", ForceTrace::reset);
        runStopHook("RailDebug", RailDebug::clearSelections);
        runStopHook("RerailApproach", RerailApproach::clearAll);
        runStopHook("TurntableRegistry", TurntableRegistry::clear);
        runStopHook("SignalOverrides", SignalOverrides::clear);
        runStopHook("PointOverrides", PointOverrides::clearAll);
        runStopHook("GhostWheelBodies", GhostWheelBodies::clear);
        runStopHook("KnuckleJoint", KnuckleJoint::clear);
        runStopHook("KnuckleRailCoupler", com.rallarel.loconautics.content.knuckle.KnuckleRailCoupler::clear);
        runStopHook("SubLevelContacts", SubLevelContacts::clear);
        runStopHook("CarriageCollisions", CarriageCollisions::clear);
        runStopHook("CreateTrainShadow", CreateTrainShadow::clear);
        runStopHook("SableTrainDriver", SableTrainDriver::clearAll);
        runStopHook("TrainResidency", TrainResidency::clear);
        // The order of the hooks is the order they run in, and a failure in an earlier hook does
        // not stop any later one.
        runStopHook("TrainActorControls", com.rallarel.loconautics.trainphysics.actors.TrainActorControls::clearServer);
    }

    // Run one static-state hook, isolated: a single throw is logged instead of aborting the rest of server teardown.
    private void runStopHook(String name, Runnable hook) {
        try {
            // Catching Throwable rather than Exception means Errors thrown by a hook are logged
            // and swallowed too.
            hook.run();
        } catch (Throwable t) {
            // The name fills the {} placeholder, and the trailing throwable is logged with its
            // stack trace, giving for example "[shutdown] PanelSignals failed to clear…".
            LoconauticsConstants.LOGGER.error(
                    "[shutdown] {} failed to clear, its static state may leak into the next server", name, t);
        }
    }

    private void onAddPackFinders(AddPackFindersEvent event) {
        // The event fires per pack type, so a colour variant pack is built separately for each
        // type that is asked for.
        PackType type = event.getPackType();
        event.addRepositorySource(accept -> accept.accept(ColorVariantPack.create(type)));
    }

    private void onAddReloadListeners(AddReloadListenerEvent event) {
        // New loader instances are added every time the event fires, so each data reload gets
        // fresh listeners.
        event.addListener(new HoseSprayLoader());
        event.addListener(new com.rallarel.loconautics.content.boiler.BoilerContributions());
        event.addListener(new com.rallarel.loconautics.content.combustion.CombustionFuelLoader());
        event.addListener(new com.rallarel.loconautics.content.variantpicker.data.VariantFamilyLoader());
    }

    private void onDatapackSync(OnDatapackSyncEvent event) {
        // The three packets are built once from the currently loaded data and reused for every
        // recipient.
        HoseSprayColorSyncPacket sprayColors = new HoseSprayColorSyncPacket(HoseSprayLoader.loadedColors());
        VariantFamilySyncPacket families = new VariantFamilySyncPacket(
                com.rallarel.loconautics.content.variantpicker.data.VariantFamilyLoader.loaded());
        BoilerContributionsSyncPacket boilerStats =
                new BoilerContributionsSyncPacket(
                        com.rallarel.loconautics.content.boiler.BoilerContributions.snapshot());
        // A non-null player means one player is being synced, such as on join; null means a
        // reload, so every online player is sent the same packets.
        if (event.getPlayer() != null) {
            PacketDistributor.sendToPlayer(event.getPlayer(), sprayColors);
            PacketDistributor.sendToPlayer(event.getPlayer(), families);
            PacketDistributor.sendToPlayer(event.getPlayer(), boilerStats);
        } else {
            PacketDistributor.sendToAllPlayers(sprayColors);
            PacketDistributor.sendToAllPlayers(families);
            PacketDistributor.sendToAllPlayers(boilerStats);
        }
    }
}
