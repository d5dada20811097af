/*
 * Checks what a client-mode start of the mod registers, and how its client code answers input, by
 * matching lines a child JVM printed. start runs once per class; when LoconauticsClient is not
 * compiled it leaves report null and every test is skipped, otherwise it runs ClientStart with the
 * Ponder components as arguments. ClientStart first prints what each registration event collected,
 * then play starts the world and drives keys, mouse, screens and ticks in a fixed order, printing
 * one line per result. Each test only looks for exact lines in the shared report, so a changed
 * prefix or number in the child must change here as well.
 */
package com.rallarel.loconautics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleMenu;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.buffer.BufferBlocks;
import com.rallarel.loconautics.content.casingpicker.CasingPickerClient;
import com.rallarel.loconautics.content.cerisene.CeriseneBlocks;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panellever.LeverHoldInteraction;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.grab.GrabClientHandler;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntities;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.variantpicker.ScrollPickerHandler;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;
import com.simibubi.create.content.trains.schedule.destination.DeliverPackagesInstruction;
import com.simibubi.create.content.trains.station.AssemblyScreen;
import com.simibubi.create.content.trains.station.StationBlock;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.item.TooltipModifier;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import net.createmod.catnip.gui.ScreenOpener;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.startup.DedicatedServer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * Starts the mod through the stand-in loader in client mode and checks that the client entry
 * registered every renderer, screen, particle provider, model loader, key mapping, GUI layer and
 * Ponder plugin of the mod, then drives the jobs the client start joins (tints, tooltips, keys,
 * mouse and client ticks with the client's user in the world). The loader loads the mods once per
 * process, and other tests load them as a server, so the client start runs in a JVM of its own
 * ({@link ClientStart}) and reports what it found, one line each.
 */
class ClientStartTest {
    /**
     * Shared by all tests, written once in start, and null when the client entry is missing.
     */
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        if (!ClientJvm.clientEntryCompiled()) {
            return;
        }
        // report, not findings, keeps the "[" lines too, which is harmless because tests match
        // exact lines; components travel as strings because a process takes only text arguments.
        report = ClientJvm.report(dir, ClientStart.class, ponderComponents().stream().map(ResourceLocation::toString).toArray(String[]::new));
    }

    @BeforeEach
    void needsTheClientEntry() {
        assumeTrue(report != null, "LoconauticsClient does not compile yet, so the client cannot start");
    }

    /** One component of each Ponder plugin: boiler, hose, steel cable (Simulated's rope scenes), engine, train. */
    private static List<ResourceLocation> ponderComponents() {
        // The same list serves as the child's arguments and as the expected ponder lines, so
        // adding a plugin here adds both at once.
        return List.of(BoilerBlocks.BOILER_BOGEY.getId(), LoconauticsRegistries.HOSE_WINCH.getId(),
                LoconauticsRegistries.STEEL_CABLE.getId(), SmallEngineBlocks.ENGINES.get(DyeColor.RED).getId(),
                LoconauticsRegistries.TRANSMISSION.getId());
    }

    private static void assertReported(String line) {
        ClientJvm.assertReported(report, line);
    }

    @Test
    void theAgentAppliesEveryClientMixinButThoseTheReadmeNames() {
        Set<String> unapplied = new TreeSet<>();
        // Cutting the prefix leaves each name as ClientStart printed it; a TreeSet makes the
        // comparison ignore order and duplicates.
        report.stream().filter(line -> line.startsWith("unapplied ")).forEach(line -> unapplied.add(line.substring("unapplied ".length())));
        // Equality rather than containment, so a mixin that newly fails to apply and a listed one
        // that now applies both fail the test.
        assertEquals(TestServer.readmeUnappliedMixins("client"), unapplied);
    }

    @Test
    void theClientEntryIsConstructedWithItsConfig() {
        assertReported("mod com.rallarel.loconautics.LoconauticsClient");
        assertReported("config CLIENT");
        assertReported("extension IConfigScreenFactory");
        assertReported("reloadListener HoldGuiSkins");
    }

    @Test
    void everyBlockEntityAndEntityHasItsRenderer() {
        // Every type listed here must appear in the report; a renderer the report shows but this
        // list omits does not fail the test.
        for (ResourceLocation type : List.of(LoconauticsRegistries.BEARING_AXLE_BE.getId(),
                BoilerBlocks.BARREL_PIPE_CONNECTOR_BE.getId(), BoilerBlocks.FIREBOX_BE.getId(),
                BoilerBlocks.LOCOMOTIVE_GAUGE_BE.getId(), BoilerBlocks.BOILER_BOGEY_BE.getId(), BufferBlocks.BUFFER_BE.getId(),
                SmallEngineBlocks.ENGINE_BE.getId(), DashboardBlocks.DASHBOARD_BE.getId(), IndustrialBlocks.TANK_BE.getId(),
                LoconauticsRegistries.FLUID_HATCH_BE.getId(), LoconauticsRegistries.HOSE_CONNECTOR_BE.getId(),
                LoconauticsRegistries.HOSE_NOZZLE_BE.getId(), LoconauticsRegistries.HOSE_WINCH_BE.getId(),
                LoconauticsRegistries.KNUCKLE_BE.getId())) {
            assertReported("blockEntityRenderer " + type);
        }
        assertReported("entityRenderer " + HoseSprayEntities.HOSE_SPRAY.getId());
    }

    @Test
    void everyMenuHasItsScreenAndEveryParticleItsProvider() {
        for (ResourceLocation menu : List.of(LoconauticsRegistries.PANEL_FREQUENCY_MENU.getId(),
                LoconauticsRegistries.BOILER_BOGEY_MENU.getId(), LoconauticsRegistries.BEARING_AXLE_MENU.getId(),
                LoconauticsRegistries.ANALOG_CONTROLLER_MENU.getId())) {
            assertReported("menuScreen " + menu);
        }
        for (ResourceLocation particle : List.of(LoconauticsRegistries.SMOKE.getId(), LoconauticsRegistries.HOSE_WATER_SPRAY.getId())) {
            assertReported("particleProvider " + particle);
            // A sprite set needs its particle description among the assets.
            assertTrue(getClass().getClassLoader().getResource("assets/loconautics/particles/" + particle.getPath() + ".json") != null,
                    particle.toString());
        }
    }

    @Test
    void theLoaderRegistersTheTintOfTheCeriseneBlockAndItsItem() {
        assertReported("blockColor " + CeriseneBlocks.CERISENE_BLOCK.getId());
        assertReported("itemColor " + CeriseneBlocks.CERISENE_BLOCK_ITEM.getId());
    }

    /** The lines Create's stress header and the mod's value and note lines translate, with the value shown. */
    @Test
    void theTransmissionTooltipShowsItsStressImpactAndAnEngineItsCapacity() {
        String transmission = "tooltip " + LoconauticsRegistries.TRANSMISSION_ITEM.getId() + " ";
        // Arguments print as a list of texts, so [] is a translated part with no arguments and [8]
        // is a part whose single argument reads 8.
        assertReported(transmission + "create.tooltip.stressImpact []");
        assertReported(transmission + "loconautics.tooltip.stress.transmission [8]");
        assertReported(transmission + "loconautics.tooltip.stress.transmission.note []");
        String engine = "tooltip " + SmallEngineBlocks.ENGINE_ITEMS.get(DyeColor.RED).getId() + " ";
        assertReported(engine + "create.tooltip.capacityProvided []");
        assertReported(engine + "loconautics.tooltip.stress.small_combustion_engine [32]");
    }

    /** V opens the casing picker, the wheel moves it to the bogey row, and letting V go sends the swap for the user. */
    @Test
    void theCasingPickerKeySwapsTheUsersCasingsForBogeys() {
        // x4 means the swapped stack kept the count of the four casings play put in the user's
        // hand.
        assertReported("casingPicker " + LoconauticsRegistries.BOGEY.getId() + " x4");
    }

    /** A right click grabs the panel's lever, pushing the mouse forward raises it without turning the camera. */
    @Test
    void aHeldPanelLeverFollowsTheMouseUntilTheButtonIsLetGo() {
        // 8 is the lever's power after play's upward mouse move, and pitch 0.0 shows that the move
        // left the camera untouched.
        assertReported("lever 8 held true pitch 0.0");
        assertReported("lever released held false");
    }

    /** While a lever is held a left click or a key bound to attack attacks nothing, and crouching waits until shift is let go after the hold. */
    @Test
    void aHoldSwallowsAttacksAndHoldsCrouchingBack() {
        assertReported("attack clicked false");
        assertReported("key attack clicked false");
        // held and after are read during the hold and two ticks after it, both false; only the
        // fresh press after releasing shift crouches.
        assertReported("crouching held false, after false, pressed again true");
    }

    /** The Sable button the mod adds to Create's assembly screen sends its packet, and the server assembles the train. */
    @Test
    void theAssemblyScreensSableButtonAssemblesATrain() {
        // One train in SableTrainRegistry, with the server's station no longer assembling.
        assertReported("sableAssembly trains 1 assembling false");
    }

    /**
     * A click on a package delivery card opens its editor: the mod's station and address rows a row apart,
     * a box behind each, and the inventory slots moved down under the taller editor.
     */
    @Test
    void aMenuTheServerOpensWithExtraDataIsBuiltFromItOnTheClient() {
        // Printed only when the client's open menu is a BearingAxleMenu bound to the client's own
        // block entity; the rest is slot 0 of its ghost inventory as ItemStack prints it.
        assertReported("client axle left frequency 1 coal");
    }

    @Test
    void theScheduleEditorLaysOutThePostalRows() {
        // Rows and boxes are y offsets from the editor's top: rows 20 apart, each box 4 above its
        // row, and the first slot pushed down by 20.
        assertReported("scheduleEditor rows [92, 112] boxes [88, 108] hotbar moved 20");
    }

    @Test
    void everyLoaderKeyLayerAndPonderPluginIsRegistered() {
        for (String loader : List.of("connected", "connected_variant", "copycat_bed", "copycat_boxes")) {
            assertReported("geometryLoader " + LoconauticsConstants.id(loader));
        }
        assertReported("spriteSource " + LoconauticsConstants.id("palette_swap"));
        for (String key : List.of("casing_picker", "variant_picker", "grab_rotate")) {
            // Key mappings are reported by the short names ClientStart gives them, not by ids.
            assertReported("keyMapping " + key);
        }
        for (String layer : List.of("grab_crosshair", "scroll_menu", "tick_meter")) {
            assertReported("guiLayer " + LoconauticsConstants.id(layer));
        }
        for (ResourceLocation component : ponderComponents()) {
            assertReported("ponder " + component);
        }
    }

    /**
     * Loads the mods as a client, then posts each client registration event once more and prints
     * what it collected, then plays the jobs; the arguments are Ponder components whose scenes must
     * be registered.
     */
    static final class ClientStart {
        public static void main(String[] components) {
            // components always starts with --client, because run passes it first; report skips
            // it.
            ClientJvm.runAndExit(() -> report(components));
        }

        private static void report(String[] components) {
            // The loader is kept here, instead of going through ClientJvm.startWorld, so its mods,
            // events and colour registries can be read before play starts the world with it.
            ModLoader loader = ModLoader.load(Dist.CLIENT);
            loader.mods().forEach(mod -> System.out.println("mod " + mod.getClass().getName()));
            // The prefix is removed by its length alone, so printed names are relative to the
            // mod's mixin package.
            loader.unappliedMixins().keySet().forEach(mixin -> System.out.println("unapplied " + mixin.substring("com.rallarel.loconautics.mixin.".length())));
            ModContainer container = loader.container(LoconauticsConstants.MOD_ID);
            container.getConfigs().keySet().forEach(type -> System.out.println("config " + type));
            container.getCustomExtension(IConfigScreenFactory.class)
                    .ifPresent(factory -> System.out.println("extension IConfigScreenFactory"));
            loader.clientReloadListeners()
                    .forEach(listener -> System.out.println("reloadListener " + listener.getClass().getSimpleName()));

            // Each registration event is posted again on a fresh instance, and the maps read from
            // the instance postModBus returns hold what the mods' listeners registered.
            EntityRenderersEvent.RegisterRenderers renderers = loader.postModBus(new EntityRenderersEvent.RegisterRenderers());
            renderers.getBlockEntityRenderers().keySet().forEach(type ->
                    System.out.println("blockEntityRenderer " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(type)));
            renderers.getEntityRenderers().keySet().forEach(type ->
                    System.out.println("entityRenderer " + BuiltInRegistries.ENTITY_TYPE.getKey(type)));
            loader.postModBus(new RegisterMenuScreensEvent()).getScreens().keySet().forEach(menu ->
                    System.out.println("menuScreen " + BuiltInRegistries.MENU.getKey(menu)));
            loader.postModBus(new RegisterParticleProvidersEvent()).getProviders().keySet().forEach(particle ->
                    System.out.println("particleProvider " + BuiltInRegistries.PARTICLE_TYPE.getKey(particle)));
            loader.postModBus(new ModelEvent.RegisterGeometryLoaders()).getLoaders().keySet()
                    .forEach(id -> System.out.println("geometryLoader " + id));
            loader.postModBus(new RegisterSpriteSourceTypesEvent()).getTypes().keySet()
                    .forEach(id -> System.out.println("spriteSource " + id));
            List<KeyMapping> keys = loader.postModBus(new RegisterKeyMappingsEvent()).getKeyMappings();
            // Map.of iterates in no fixed order, so these lines may come in any order; the tests
            // search by line.
            Map.of("casing_picker", CasingPickerClient.OPEN_KEY, "variant_picker", ScrollPickerHandler.OPEN_KEY,
                    "grab_rotate", GrabClientHandler.ROTATE_MODE).forEach((name, key) -> {
                        // contains compares the KeyMapping objects the mod's client classes hold
                        // with those the event collected.
                        if (keys.contains(key)) System.out.println("keyMapping " + name);
                    });
            loader.postModBus(new RegisterGuiLayersEvent()).getLayers().keySet()
                    .forEach(id -> System.out.println("guiLayer " + id));

            for (String component : components) {
                // A component counts when PonderIndex holds at least one storyboard for it;
                // ResourceLocation.parse throws on a malformed id.
                if (!component.equals("--client") && !PonderIndex.getStoryBoards(ResourceLocation.parse(component)).isEmpty()) {
                    System.out.println("ponder " + component);
                }
            }
            play(loader);
        }

        /**
         * The jobs the client start joins, driven as the game drives them: the loader's tints and
         * tooltips, then, with the client's user in the world, keys, mouse and ticks.
         */
        private static void play(ModLoader loader) {
            // The keys of the loader's colour registries are the tinted blocks and items.
            loader.blockColors().getColors().keySet().forEach(block -> System.out.println("blockColor " + BuiltInRegistries.BLOCK.getKey(block)));
            loader.itemColors().getColors().keySet().forEach(item -> System.out.println("itemColor " + BuiltInRegistries.ITEM.getKey(item)));
            tooltip(LoconauticsRegistries.TRANSMISSION_ITEM.get());
            tooltip(SmallEngineBlocks.ENGINE_ITEMS.get(DyeColor.RED).get());

            // The world starts on the same loader, and the user is the server player matching the
            // client's player.
            DedicatedServer server = DedicatedServer.start(loader, Path.of("world"));
            Minecraft mc = Minecraft.getInstance();
            ServerPlayer user = ClientJvm.user(server);
            long window = mc.getWindow().getWindow();

            user.setItemInHand(InteractionHand.MAIN_HAND, AllBlocks.RAILWAY_CASING.asStack(4));
            // Both copies hold four railway casings, so client and server start from the same
            // hand.
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, AllBlocks.RAILWAY_CASING.asStack(4));
            // V is pressed, one tick runs, the wheel scrolls one notch down (-1), V is released
            // and one more tick runs; the printed hand is the server's.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            mc.mouseHandler.onScroll(window, 0, -1);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_V, 0, GLFW.GLFW_RELEASE, 0);
            server.tick(() -> true);
            System.out.println("casingPicker " + BuiltInRegistries.ITEM.getKey(user.getMainHandItem().getItem()) + " x"
                    + user.getMainHandItem().getCount());

            // A lever on a floor panel two blocks east, put on by the user; the client's copy of the
            // panel comes from the server's update.
            ServerLevel level = server.server().overworld();
            PanelBlockEntity panel = ClientJvm.lever(user, level);
            BlockPos pos = panel.getBlockPos();
            // The block is set on the client first, so that a client block entity exists for the
            // server's update tag to load into.
            mc.level.setBlock(pos, level.getBlockState(pos), 3);
            mc.level.getBlockEntity(pos).loadWithComponents(panel.getUpdateTag(level.registryAccess()), level.registryAccess());
            // The first slot holding a part is taken as the lever's, since the lever is the only
            // part put on the panel.
            PanelSlot slot = Arrays.stream(panel.slots()).filter(panel::hasPart).findFirst().orElseThrow();
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // The user stands west of the panel, within reach on both sides.
            ClientJvm.stand(user, 0.5, 64, 0.5, -90, 0);

            ClientJvm.grabLever(server);
            // The mouse moves from y 0 to -90, upward on screen, while the lever is held.
            mc.mouseHandler.onMove(window, 0, -90);
            // Shift goes down during the hold; crouchingHeld is read after the next tick.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            System.out.println("lever " + ((LeverPart) panel.getPart(slot)).power() + " held " + LeverHoldInteraction.gripped()
                    + " pitch " + mc.player.getXRot());
            boolean crouchingHeld = mc.player.isShiftKeyDown();
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            // consumeClick is false when no attack click was queued, so false means the hold
            // swallowed the press.
            System.out.println("attack clicked " + mc.options.keyAttack.consumeClick());
            // Attack bound to K in the controls: the key is swallowed before the game sees it.
            mc.options.keyAttack.setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K));
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_K, 0, GLFW.GLFW_PRESS, 0);
            System.out.println("key attack clicked " + mc.options.keyAttack.consumeClick());
            // Restores the left mouse button as attack before the rest of play.
            mc.options.keyAttack.setKey(InputConstants.Type.MOUSE.getOrCreate(GLFW.GLFW_MOUSE_BUTTON_LEFT));
            // Releasing the right button ends the hold, which the next line reads through gripped.
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            System.out.println("lever released held " + LeverHoldInteraction.gripped());
            server.tick(() -> true);
            server.tick(() -> true);
            // Read two ticks after the release, with shift still held down.
            boolean crouchingAfter = mc.player.isShiftKeyDown();
            // Shift is released and pressed again with a tick after each, so the last read shows
            // whether a fresh press crouches.
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_RELEASE, 0);
            server.tick(() -> true);
            mc.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            System.out.println("crouching held " + crouchingHeld + ", after " + crouchingAfter + ", pressed again "
                    + mc.player.isShiftKeyDown());

            // A station in assembly mode beside a track with a bogey on it; the user opens its
            // assembly screen and clicks the Sable button, whose packet assembles on the server.
            BlockPos station = new BlockPos(8, 64, 7);
            // Track along x from -10 to 10 in row z = 6, one row north of the station at z = 7.
            ClientJvm.layTrack(level, -10, 10, 6);
            server.tick(() -> true);
            TrainFixtures.target(level, station, AllBlocks.TRACK_STATION.get().defaultBlockState().setValue(StationBlock.ASSEMBLING, true));
            // The bogey sits one block above the track's height of 64.
            TrainFixtures.bogeyWithStone(level, new BlockPos(0, 65, 6));
            server.tick(() -> true);
            // The client's station is built by hand from the server's update tag, so the assembly
            // screen reads the server's station data.
            mc.level.setBlock(station, level.getBlockState(station), 3);
            StationBlockEntity clientStation = (StationBlockEntity) mc.level.getBlockEntity(station);
            clientStation.loadWithComponents(level.getBlockEntity(station).getUpdateTag(level.registryAccess()), level.registryAccess());
            ScreenOpener.open(new AssemblyScreen(clientStation, clientStation.getStation()));
            // The button is found by its English tooltip text, so the lookup throws if that text
            // changes.
            IconButton sable = ClientJvm.iconButton(b -> b.getToolTip().stream().anyMatch(line -> line.getString().equals("Assemble as Sable Train")));
            // The pointer goes one pixel inside the button's top-left corner before the press.
            mc.mouseHandler.onMove(window, sable.getX() + 1, sable.getY() + 1);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            server.tick(() -> true);
            // Reads the server's registry and station, showing that the button's packet reached
            // the server within one tick.
            System.out.println("sableAssembly trains " + SableTrainRegistry.all().size() + " assembling "
                    + ((StationBlockEntity) level.getBlockEntity(station)).isAssembling());

            // The user, holding a schedule whose one stop delivers packages, opens its editor and clicks that stop's card.
            Schedule plan = new Schedule();
            plan.entries.add(new ScheduleEntry());
            plan.entries.getFirst().instruction = new DeliverPackagesInstruction();
            ItemStack held = AllItems.SCHEDULE.asStack();
            held.set(AllDataComponents.TRAIN_SCHEDULE, plan.write(mc.level.registryAccess()));
            mc.player.setItemInHand(InteractionHand.MAIN_HAND, held);
            // Menu and screen are built directly on the client, with id 1, around the held
            // schedule.
            ScheduleMenu menu = new ScheduleMenu(null, 1, mc.player.getInventory(), mc.player.getMainHandItem());
            ScheduleScreen editor = new ScheduleScreen(menu, mc.player.getInventory(), held.getHoverName());
            mc.setScreen(editor);
            // The first slot's y before the click, used to measure how far the editor moves it.
            int hotbarY = menu.slots.getFirst().y;
            // Rebuilds where the editor centres its background; a 400-wide screen with a 256-wide
            // texture, for instance, would give left (400 - 256) / 2 = 72.
            int left = (editor.width - AllGuiTextures.SCHEDULE.getWidth()) / 2;
            int top = (editor.height - AllGuiTextures.SCHEDULE.getHeight() - AllGuiTextures.PLAYER_INVENTORY.getHeight()) / 2;
            // (205, 35) from the background's corner is where the click lands on the first stop's
            // card.
            mc.mouseHandler.onMove(window, left + 205, top + 35);
            mc.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            // Edit box positions are taken relative to top, so they compare directly with the
            // expected rows.
            List<Integer> rows = editor.children().stream().filter(EditBox.class::isInstance).map(box -> ((EditBox) box).getY() - top).toList();
            // The boxes behind the editor's widgets are the fills drawn with the pose moved to the editor's line.
            List<Integer> boxes = new ArrayList<>();
            editor.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
                @Override
                public void fill(int minX, int minY, int maxX, int maxY, int color) {
                    // m31 is the pose matrix's y translation; fills drawn without a y shift are
                    // skipped, leaving only the boxes drawn at an editor line.
                    int lineY = (int) pose().last().pose().m31();
                    // Each box is recorded as its minY plus the shift, relative to top, on the
                    // same scale as rows.
                    if (lineY != 0) boxes.add(minY + lineY - top);
                }
            }, 0, 0, 0);
            // hotbar moved is the first slot's y after the click minus its y before.
            System.out.println("scheduleEditor rows " + rows + " boxes " + boxes + " hotbar moved " + (menu.slots.getFirst().y - hotbarY));

            // The user opens a bearing axle set to a left frequency: the client's menu is built from the data the server wrote.
            BlockPos axle = new BlockPos(-2, 64, 2);
            level.setBlockAndUpdate(axle, LoconauticsRegistries.BEARING_AXLE.get().defaultBlockState());
            mc.level.setBlockAndUpdate(axle, level.getBlockState(axle));
            ((BearingAxleBlockEntity) level.getBlockEntity(axle)).setLeftFrequency(new ItemStack(Items.COAL), ItemStack.EMPTY);
            user.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // An empty hand used on the axle's south face, through the server's normal interaction
            // path.
            user.gameMode.useItemOn(user, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(axle), Direction.SOUTH, axle, false));
            // If no matching client menu is open, nothing is printed, and the test finds its line
            // missing.
            if (mc.player.containerMenu instanceof BearingAxleMenu axleMenu && axleMenu.contentHolder == mc.level.getBlockEntity(axle)) {
                System.out.println("client axle left frequency " + axleMenu.ghostInventory.getStackInSlot(0));
            }
            // Stopping the server ends play; runAndExit then exits the JVM with 0.
            server.stop();
        }

        /** Each translated piece of the item's tooltip after its modifier: the key and the arguments as text. */
        private static void tooltip(Item item) {
            // Starts from one literal line, so the modifier receives a non-empty tooltip to
            // extend.
            List<Component> lines = new ArrayList<>(List.of(Component.literal("Name")));
            TooltipModifier.REGISTRY.get(item).modify(new ItemTooltipEvent(new ItemStack(item), lines));
            for (Component line : lines) {
                // Only siblings are searched, so a translated component at the root of a line is
                // never printed.
                for (Component part : line.getSiblings()) {
                    if (part.getContents() instanceof TranslatableContents text) {
                        System.out.println("tooltip " + BuiltInRegistries.ITEM.getKey(item) + " " + text.getKey() + " " + Arrays.stream(text.getArgs())
                                .map(arg -> arg instanceof Component c ? c.getString() : String.valueOf(arg)).toList());
                    }
                }
            }
        }
    }
}
