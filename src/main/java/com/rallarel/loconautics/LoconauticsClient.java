/*
 * Sets up everything the mod draws or reacts to on the client. The constructor loads the partial
 * models and sprite shifts, then adds two groups of listeners. The mod-bus group fills lookup
 * tables while the game loads or reloads resources: renderers, visuals, menu screens, particle
 * providers, model loaders, bogey model wrappers, keys, GUI layers, tints, sprite sources and
 * reload listeners. The game-bus group passes ticks, clicks, scrolls, render stages and world load
 * or leave on to static helpers that keep their own state. Input handlers run in a fixed order and
 * stop at the first one that cancels the event. Logging out empties the helpers' client stores.
 */
package com.rallarel.loconautics;

import com.rallarel.loconautics.client.BoilerBogeyPartials;
import com.rallarel.loconautics.client.BoilerSeamPreview;
import com.rallarel.loconautics.client.BoilerStatsTooltip;
import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;
import com.rallarel.loconautics.client.VariableStressTooltip;
import com.rallarel.loconautics.client.connected.ConnectedModelLoader;
import com.rallarel.loconautics.client.connected.ConnectedVariantModelLoader;
import com.rallarel.loconautics.client.copycat.CopycatBedLoader;
import com.rallarel.loconautics.client.copycat.CopycatBoxesLoader;
import com.rallarel.loconautics.client.gui.CreateConfigRedirect;
import com.rallarel.loconautics.client.gui.LoconauticsConfigScreen;
import com.rallarel.loconautics.client.gui.selector.PanelPartScreens;
import com.rallarel.loconautics.client.hold.HoldGuiSkins;
import com.rallarel.loconautics.client.paletteswap.PaletteSwapSource;
import com.rallarel.loconautics.client.ponder.BoilerPonderPlugin;
import com.rallarel.loconautics.client.ponder.HosePonderPlugin;
import com.rallarel.loconautics.client.ponder.LoconauticsPonderPlugin;
import com.rallarel.loconautics.client.ponder.SmallEnginePonderPlugin;
import com.rallarel.loconautics.client.ponder.TrainPonderPlugin;
import com.rallarel.loconautics.client.scrollmenu.ScrollMenuHandler;
import com.rallarel.loconautics.client.scrollmenu.ScrollMenuRenderer;
import com.rallarel.loconautics.common.sable.TrackHostFramesClient;
import com.rallarel.loconautics.common.strand.ClientStrands;
import com.rallarel.loconautics.compat.bb.BbBogieVisualCompat;
import com.rallarel.loconautics.compat.create.patch.RollerAnimator;
import com.rallarel.loconautics.compat.crn.CrnCartDisplays;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerScreen;
import com.rallarel.loconautics.content.analogcontroller.WhistleHonks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleRenderer;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleScreen;
import com.rallarel.loconautics.content.bearingaxle.DrivenBogeyModel;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.barrel.BarrelConnectorBlock;
import com.rallarel.loconautics.content.boiler.barrel.BarrelConnectorRenderer;
import com.rallarel.loconautics.content.boiler.barrel.BoilerCTType;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyScreen;
import com.rallarel.loconautics.content.boiler.firebox.FireboxRenderer;
import com.rallarel.loconautics.content.boiler.firebox.FireboxVisual;
import com.rallarel.loconautics.content.buffer.BufferBlocks;
import com.rallarel.loconautics.content.buffer.BufferRenderer;
import com.rallarel.loconautics.content.casingpicker.BogeyItem;
import com.rallarel.loconautics.content.casingpicker.CasingPickerClient;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.cerisene.CeriseneFluidType;
import com.rallarel.loconautics.content.cerisene.CeriseneTint;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineRenderer;
import com.rallarel.loconautics.content.combustion.SmallEngineVisual;
import com.rallarel.loconautics.content.controls.panel.PanelRenderer;
import com.rallarel.loconautics.content.controls.panel.visual.PanelVisual;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlock;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.dashboard.DashboardRenderer;
import com.rallarel.loconautics.content.ghostwheel.GhostWheelBlock;
import com.rallarel.loconautics.content.grab.GrabClientHandler;
import com.rallarel.loconautics.content.grab.GrabCrosshair;
import com.rallarel.loconautics.content.grab.GrabHandRenderer;
import com.rallarel.loconautics.content.hatch.HatchRenderer;
import com.rallarel.loconautics.content.hose.HoseInteractionHandler;
import com.rallarel.loconautics.content.hose.link.HoseConnectorRenderer;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleRenderer;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleVisual;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntities;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntityRenderer;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayParticle;
import com.rallarel.loconautics.content.hose.winch.HoseWinchRenderer;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.industrial.IndustrialClientSetup;
import com.rallarel.loconautics.content.industrial.IndustrialTankRenderer;
import com.rallarel.loconautics.content.knuckle.KnuckleRenderer;
import com.rallarel.loconautics.content.relocator.CreativeTrainRelocatorItem;
import com.rallarel.loconautics.content.screwlink.ScrewLinkStrandRenderer;
import com.rallarel.loconautics.content.steelcable.SteelCableHover;
import com.rallarel.loconautics.content.steelcable.SteelCablePreview;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandRenderer;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingVisual;
import com.rallarel.loconautics.content.variantpicker.ScrollPickerHandler;
import com.rallarel.loconautics.foundation.debug.DebugLinesClient;
import com.rallarel.loconautics.foundation.debug.TickMeterHud;
import com.rallarel.loconautics.foundation.particle.LateParticles;
import com.rallarel.loconautics.foundation.smoke.SmokeParticle;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.actors.TrainActorControls;
import com.rallarel.loconautics.trainphysics.portal.PortalCutsClient;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;
import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual;

import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * With dist CLIENT the loader builds this class only on the physical client, so it may name
 * client-only classes directly; it gets the mod's event bus and container through the constructor.
 */
@Mod(value = "loconautics", dist = Dist.CLIENT)
public final class LoconauticsClient {
    /**
     * The partial models and sprite shifts are touched first, so every model they name is known
     * before the first model load.
     */
    public LoconauticsClient(IEventBus modEventBus, ModContainer modContainer) {
        LoconauticsPartialModels.init();
        BoilerBogeyPartials.init();
        LoconauticsSpriteShifts.init();
        // addListener takes each handler's event type from its parameter, so each method below is
        // called only for its own event; these mod-bus events fire while the game loads or reloads
        // resources.
        modEventBus.addListener(this::clientSetup);
        modEventBus.addListener(this::registerRenderers);
        modEventBus.addListener(this::registerMenuScreens);
        modEventBus.addListener(this::registerParticleProviders);
        modEventBus.addListener(this::registerGeometryLoaders);
        modEventBus.addListener(this::wrapBogeyModels);
        modEventBus.addListener(this::registerKeyMappings);
        modEventBus.addListener(this::registerGuiLayers);
        modEventBus.addListener(this::registerClientExtensions);
        modEventBus.addListener(this::registerBlockColors);
        modEventBus.addListener(this::registerItemColors);
        modEventBus.addListener(this::registerSpriteSourceTypes);
        modEventBus.addListener(this::registerReloadListeners);
        // A CLIENT config is kept on this machine only and is never synced from a server;
        // CLIENT_SPEC defines its entries.
        modContainer.registerConfig(ModConfig.Type.CLIENT, LoconauticsConfig.CLIENT_SPEC);
        // The mod list opens the screen built by LoconauticsConfigScreen.create when this mod's
        // config button is pressed.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, LoconauticsConfigScreen::create);
        // From here on, listeners go on the game event bus: they react to ticks, input, drawing
        // and the client joining or leaving a world.
        NeoForge.EVENT_BUS.addListener(this::onClientTick);
        NeoForge.EVENT_BUS.addListener(this::onInteract);
        NeoForge.EVENT_BUS.addListener(this::onMouseScroll);
        // The grab handler's turn hook is added straight from its class, since it needs nothing
        // from this instance.
        NeoForge.EVENT_BUS.addListener(GrabClientHandler::onCalculateTurn);
        NeoForge.EVENT_BUS.addListener(this::onRenderLevelStage);
        NeoForge.EVENT_BUS.addListener(this::onRenderGuiLayer);
        // Both screen-init hooks are called for every screen that initialises, in the order they
        // are added here.
        NeoForge.EVENT_BUS.addListener(LoconauticsConfigScreen::onScreenInit);
        NeoForge.EVENT_BUS.addListener(CreateConfigRedirect::onScreenInit);
        NeoForge.EVENT_BUS.addListener(BoilerStatsTooltip::onTooltip);
        // Level load and unload fire for each level; logging out fires once when the player leaves
        // a world.
        NeoForge.EVENT_BUS.addListener(this::onLevelLoad);
        NeoForge.EVENT_BUS.addListener(this::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(this::onLoggingOut);
    }

    private void clientSetup(FMLClientSetupEvent event) {
        // Client setup runs after registration, so every block entity type fetched with get()
        // below already exists here.
        PonderIndex.addPlugin(new LoconauticsPonderPlugin());
        PonderIndex.addPlugin(new BoilerPonderPlugin());
        PonderIndex.addPlugin(new HosePonderPlugin());
        PonderIndex.addPlugin(new SmallEnginePonderPlugin());
        PonderIndex.addPlugin(new TrainPonderPlugin());
        BoilerCTType.register();
        VariableStressTooltip.register();

        // Renderers that check for visualization themselves keep running (skip false); the panel
        // and bogey visuals draw everything their renderers would, so those renderers are skipped.
        SimpleBlockEntityVisualizer.builder(BoilerBlocks.FIREBOX_BE.get())
                .factory(FireboxVisual::new).skipVanillaRender(be -> false).apply();
        SimpleBlockEntityVisualizer.builder(SmallEngineBlocks.ENGINE_BE.get())
                .factory(SmallEngineVisual::new).skipVanillaRender(be -> false).apply();
        // The gauge uses the shared PanelVisual, which pairs with the PanelRenderer given to the
        // same type in registerRenderers.
        SimpleBlockEntityVisualizer.builder(BoilerBlocks.LOCOMOTIVE_GAUGE_BE.get())
                .factory(PanelVisual::new).skipVanillaRender(be -> true).apply();
        SimpleBlockEntityVisualizer.builder(LoconauticsRegistries.HOSE_NOZZLE_BE.get())
                .factory(HoseNozzleVisual::new).skipVanillaRender(be -> false).apply();
        SimpleBlockEntityVisualizer.builder(LoconauticsRegistries.TURNTABLE_BEARING_BE.get())
                .factory(TurntableBearingVisual::new).skipVanillaRender(be -> false).apply();
        // The boiler bogey reuses Create's stock bogey visual, matching Create's
        // BogeyBlockEntityRenderer registered for it below.
        SimpleBlockEntityVisualizer.builder(BoilerBlocks.BOILER_BOGEY_BE.get())
                .factory(BogeyBlockEntityVisual::new).skipVanillaRender(be -> true).apply();

        // Render layers and Create's model swaps are not thread-safe, so they wait for the main
        // thread like the work in Loconautics.commonSetup.
        event.enqueueWork(IndustrialClientSetup::register);
        // BbBogieVisualCompat looks create_bb's block entity type up by id, so it only runs with
        // that mod present.
        if (ModList.get().isLoaded("create_bb")) {
            event.enqueueWork(BbBogieVisualCompat::register);
        }
    }

    /**
     * Each renderer is built from its constructor reference when the game creates renderers; for
     * the gauge and boiler bogey the renderer only comes into play where no visual exists for the
     * block entity.
     */
    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(LoconauticsRegistries.BEARING_AXLE_BE.get(), BearingAxleRenderer::new);
        event.registerBlockEntityRenderer(BoilerBlocks.BARREL_PIPE_CONNECTOR_BE.get(), BarrelConnectorRenderer::new);
        event.registerBlockEntityRenderer(BoilerBlocks.FIREBOX_BE.get(), FireboxRenderer::new);
        event.registerBlockEntityRenderer(BoilerBlocks.LOCOMOTIVE_GAUGE_BE.get(), PanelRenderer::new);
        event.registerBlockEntityRenderer(BoilerBlocks.BOILER_BOGEY_BE.get(), BogeyBlockEntityRenderer::new);
        event.registerBlockEntityRenderer(BufferBlocks.BUFFER_BE.get(), BufferRenderer::new);
        event.registerBlockEntityRenderer(SmallEngineBlocks.ENGINE_BE.get(), SmallEngineRenderer::new);
        event.registerBlockEntityRenderer(DashboardBlocks.DASHBOARD_BE.get(), DashboardRenderer::new);
        event.registerBlockEntityRenderer(IndustrialBlocks.TANK_BE.get(), IndustrialTankRenderer::new);
        event.registerBlockEntityRenderer(LoconauticsRegistries.FLUID_HATCH_BE.get(), HatchRenderer::new);
        event.registerBlockEntityRenderer(LoconauticsRegistries.HOSE_CONNECTOR_BE.get(), HoseConnectorRenderer::new);
        event.registerBlockEntityRenderer(LoconauticsRegistries.HOSE_NOZZLE_BE.get(), HoseNozzleRenderer::new);
        event.registerBlockEntityRenderer(LoconauticsRegistries.HOSE_WINCH_BE.get(), HoseWinchRenderer::new);
        event.registerBlockEntityRenderer(LoconauticsRegistries.KNUCKLE_BE.get(), KnuckleRenderer::new);
        // The hose spray is the only entity type here that needs an entity renderer.
        event.registerEntityRenderer(HoseSprayEntities.HOSE_SPRAY.get(), HoseSprayEntityRenderer::new);
    }

    private void registerMenuScreens(RegisterMenuScreensEvent event) {
        // When the server opens one of these menus, the client builds its screen with the factory
        // paired here; a menu type with no factory has no screen to show.
        event.register(LoconauticsRegistries.PANEL_FREQUENCY_MENU.get(), PanelPartScreens::create);
        event.register(LoconauticsRegistries.BOILER_BOGEY_MENU.get(), BoilerBogeyScreen::new);
        event.register(LoconauticsRegistries.BEARING_AXLE_MENU.get(), BearingAxleScreen::new);
        event.register(LoconauticsRegistries.ANALOG_CONTROLLER_MENU.get(), AnalogControllerScreen::new);
    }

    private void registerParticleProviders(RegisterParticleProvidersEvent event) {
        // registerSpriteSet hands each provider the sprites listed in its particle type's
        // definition file, so both types need such a file.
        event.registerSpriteSet(LoconauticsRegistries.SMOKE.get(), SmokeParticle.Provider::new);
        event.registerSpriteSet(LoconauticsRegistries.HOSE_WATER_SPRAY.get(), HoseSprayParticle.Provider::new);
    }

    /**
     * Block model files name these ids in their "loader" field.
     */
    private void registerGeometryLoaders(ModelEvent.RegisterGeometryLoaders event) {
        // A model whose loader field names one of these ids is built by the matching loader
        // instead of the plain block model parser.
        event.register(LoconauticsConstants.id("connected"), new ConnectedModelLoader());
        event.register(LoconauticsConstants.id("connected_variant"), new ConnectedVariantModelLoader());
        event.register(LoconauticsConstants.id("copycat_bed"), new CopycatBedLoader());
        event.register(LoconauticsConstants.id("copycat_boxes"), new CopycatBoxesLoader());
    }

    /**
     * Every block-state model of a bogey block, Create's or another mod's, is wrapped so that a
     * bogey driven by a bearing axle is drawn as driven. Item models are left alone.
     */
    private void wrapBogeyModels(ModelEvent.ModifyBakingResult event) {
        // Example: a bogey block's state model such as variant "axis=x" is wrapped, while its
        // "inventory" item model is kept; an id with no block resolves to the registry's default
        // block, which is no bogey, so its model stays too.
        event.getModels().replaceAll((location, model) -> location.variant().equals("inventory")
                || !(BuiltInRegistries.BLOCK.get(location.id()) instanceof AbstractBogeyBlock<?>)
                ? model : new DrivenBogeyModel(model, DrivenBogeyModel.isStandardShape(location.id())));
    }

    private void registerKeyMappings(RegisterKeyMappingsEvent event) {
        // Registered keys appear in the controls menu and can be rebound; onClientTick drains the
        // two opener keys each tick.
        event.register(CasingPickerClient.OPEN_KEY);
        event.register(ScrollPickerHandler.OPEN_KEY);
        event.register(GrabClientHandler.ROTATE_MODE);
    }

    /**
     * The grab crosshair sits right above vanilla's, which onRenderGuiLayer hides while it shows.
     */
    private void registerGuiLayers(RegisterGuiLayersEvent event) {
        // The grab crosshair is tied to the vanilla crosshair layer's place, so it draws over
        // whatever the crosshair draws over.
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, LoconauticsConstants.id("grab_crosshair"), GrabCrosshair.OVERLAY);
        // Layers added with registerAboveAll stack in the order added, so the tick meter draws
        // over the scroll menu.
        event.registerAboveAll(LoconauticsConstants.id("scroll_menu"), ScrollMenuRenderer.OVERLAY);
        event.registerAboveAll(LoconauticsConstants.id("tick_meter"), TickMeterHud.OVERLAY);
    }

    private void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Each class supplies its own extension object, which hooks its custom rendering onto the
        // block, item or fluid type named beside it.
        event.registerBlock(BarrelConnectorBlock.clientExtensions(), BoilerBlocks.BARREL_PIPE_CONNECTOR.get());
        event.registerBlock(GaugeBlock.clientExtensions(), BoilerBlocks.LOCOMOTIVE_GAUGE.get());
        event.registerBlock(GhostWheelBlock.clientExtensions(), LoconauticsRegistries.GHOST_WHEEL.get());
        event.registerItem(BogeyItem.clientExtensions(), LoconauticsRegistries.BOGEY.get());
        event.registerItem(CreativeTrainRelocatorItem.clientExtensions(), LoconauticsRegistries.CREATIVE_TRAIN_RELOCATOR.get());
        event.registerFluidType(CeriseneFluidType.clientExtensions(), CeriseneBlocks.CERISENE_TYPE.get());
    }

    /**
     * A cerisene block is tinted by its heat.
     */
    private void registerBlockColors(RegisterColorHandlersEvent.Block event) {
        // level, pos and tintIndex are ignored, so every tinted face gets one colour worked out
        // from the block state alone.
        event.register((state, level, pos, tintIndex) -> CeriseneTint.color(state), CeriseneBlocks.CERISENE_BLOCK.get());
    }

    /**
     * The item shows the unheated block's tint; item tints carry alpha, so it is made opaque.
     */
    private void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Example: a colour of 0x00123456 becomes 0xFF123456; OR-ing in the alpha byte leaves the
        // colour bits as they were.
        event.register((stack, tintIndex) -> 0xFF000000 | CeriseneTint.color(CeriseneBlocks.CERISENE_BLOCK.get().defaultBlockState()),
                CeriseneBlocks.CERISENE_BLOCK_ITEM.get());
    }

    private void registerSpriteSourceTypes(RegisterSpriteSourceTypesEvent event) {
        // With this type registered, atlas definition files can name PaletteSwapSource.ID as a
        // source, and its sprites are made when the atlas is stitched.
        event.register(PaletteSwapSource.ID, PaletteSwapSource.TYPE);
    }

    private void registerReloadListeners(RegisterClientReloadListenersEvent event) {
        // HoldGuiSkins reloads along with the other client resources, for instance after a
        // resource pack change.
        event.registerReloadListener(HoldGuiSkins.INSTANCE);
    }

    /**
     * Each opener key press is taken once, so a held key opens its wheel only once.
     */
    private void onClientTick(ClientTickEvent.Post event) {
        // Runs after each client tick's game logic; the helpers tick in this fixed order, and key
        // presses come last, so a wheel opened here first ticks on the next tick.
        BoilerSeamPreview.tick();
        ScrollMenuHandler.tick();
        RollerAnimator.tickAll();
        WhistleHonks.tick();
        GrabClientHandler.tick();
        GrabHandRenderer.tick();
        HoseInteractionHandler.tickPreview();
        SteelCableHover.tick();
        SteelCablePreview.tickPreview();
        DebugLinesClient.tick();
        PortalCutsClient.tick();
        BogeyWheelAnimator.tickAll();
        // consumeClick takes one queued press per call, so the loop calls tryOpen once for each
        // press since the last tick: two quick presses give two calls.
        while (CasingPickerClient.OPEN_KEY.consumeClick()) {
            CasingPickerClient.tryOpen();
        }
        while (ScrollPickerHandler.OPEN_KEY.consumeClick()) {
            ScrollPickerHandler.tryOpen();
        }
    }

    /**
     * A cancelled event reaches no later listener, so the first handler that takes a use click ends
     * it: the full variant picker (picker key held), a strand break, then hoses and grabbing.
     */
    private void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        // Only use-item clicks reach the picker and strand checks; || stops at the first true, so
        // no strand break is tried once the full picker opens. Attack and pick-block clicks go
        // straight to the hose handler.
        if (event.isUseItem() && (ScrollPickerHandler.tryOpenFull() || SteelCableHover.onUse())) {
            event.setCanceled(true);
            return;
        }
        // The hose handler decides for itself whether to cancel; the check below keeps the grab
        // handler away from a click the hose took.
        HoseInteractionHandler.onInteract(event);
        if (!event.isCanceled()) {
            GrabClientHandler.onInteract(event);
        }
    }

    /**
     * An open scroll wheel takes the scroll first, then a grab; either keeps it from the hotbar.
     * Scrolling down moves to the next entry, as it does on the hotbar.
     */
    private void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        double delta = event.getScrollDeltaY();
        // A purely sideways scroll has a vertical delta of 0 and is left to other listeners.
        if (delta == 0) return;
        // Example: turning the wheel down gives a negative delta such as -1.0, so the menu gets
        // +1; turning it up gives +1.0 and -1. The grab handler gets the raw delta, and only if
        // the menu did not take the scroll.
        if (ScrollMenuHandler.onScroll(delta < 0 ? 1 : -1) || GrabClientHandler.onScroll(delta)) {
            event.setCanceled(true);
        }
    }

    /**
     * Strands draw once block entities are done, the late particles after the vanilla ones, and the
     * debug lines last, over everything. Each draw flushes its own buffers.
     */
    private void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per stage each frame; the pose stack, camera position, partial tick
        // and shared buffer source are read once and used by whichever stage this call is for.
        PoseStack ps = event.getPoseStack();
        Vec3 camera = event.getCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            SteelCableStrandRenderer.renderAll(ps, buffers, camera, partialTick);
            ScrewLinkStrandRenderer.renderAll(ps, buffers, camera, partialTick);
            buffers.endBatch();
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Late particles take the camera and model-view matrix instead of the pose stack and
            // buffers, so nothing in this branch needs flushing.
            LateParticles.renderAll(event.getCamera(), event.getModelViewMatrix(), partialTick);
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            // Debug lines get no partial tick, so they draw at their stored positions.
            DebugLinesClient.renderAll(ps, buffers, camera);
            buffers.endBatch();
        }
    }

    private void onRenderGuiLayer(RenderGuiLayerEvent.Pre event) {
        // Only the vanilla crosshair layer is cancelled, and only while GrabCrosshair reports that
        // it replaces it; every other layer draws as usual.
        if (event.getName().equals(VanillaGuiLayers.CROSSHAIR) && GrabCrosshair.replacesCrosshair()) {
            event.setCanceled(true);
        }
    }

    private void onLevelLoad(LevelEvent.Load event) {
        // Level events also fire for the integrated server's levels in single player; the
        // instanceof check passes only the client's own level to RailSeams.
        if (event.getLevel() instanceof ClientLevel level) {
            RailSeams.trackClientLevel(level);
        }
    }

    private void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level) {
            // PortalCutsClient gets the level being unloaded here; on logout its clear() also
            // runs.
            PortalCutsClient.onLevelUnload(level);
        }
    }

    /**
     * Client-side state of the world just left is dropped, so none of it shows in the next one.
     */
    private void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs when the local player leaves a server or single-player world, so helpers that tick
        // every frame, such as WhistleHonks and PortalCutsClient, start the next world empty.
        ClientStrands.clearAll();
        TrackHostFramesClient.clear();
        DebugLinesClient.clear();
        TrainActorControls.clearClient();
        WhistleHonks.clear();
        PortalCutsClient.clear();
        LateParticles.clear();
        CrnCartDisplays.clear();
    }
}
