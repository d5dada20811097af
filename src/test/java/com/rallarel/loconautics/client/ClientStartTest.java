package com.rallarel.loconautics.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.buffer.BufferBlocks;
import com.rallarel.loconautics.content.casingpicker.CasingPickerClient;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.grab.GrabClientHandler;
import com.rallarel.loconautics.content.hose.spray.entity.HoseSprayEntities;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.variantpicker.ScrollPickerHandler;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.startup.ModLoader;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the mod through the stand-in loader in client mode and checks that the client entry
 * registered every renderer, screen, particle provider, model loader, key mapping, GUI layer and
 * Ponder plugin of the mod. The loader loads the mods once per process, and other tests load them
 * as a server, so the client start runs in a JVM of its own ({@link ClientStart}) and reports what
 * it found, one line each.
 */
class ClientStartTest {
    private static List<String> report;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        if (ClientStartTest.class.getClassLoader().getResource("com/rallarel/loconautics/LoconauticsClient.class") == null) {
            return;
        }
        // The same java agent as this JVM's applies the mixins; --client makes it apply the client ones too.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        ManagementFactory.getRuntimeMXBean().getInputArguments().stream().filter(arg -> arg.startsWith("-javaagent:"))
                .forEach(command::add);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ClientStart.class.getName(), "--client"));
        for (ResourceLocation component : ponderComponents()) {
            command.add(component.toString());
        }
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            report = out.lines().toList();
        }
        assertEquals(0, process.waitFor(), String.join("\n", report));
    }

    @BeforeEach
    void needsTheClientEntry() {
        assumeTrue(report != null, "LoconauticsClient does not compile yet, so the client cannot start");
    }

    /** One component of each Ponder plugin: boiler, hose, steel cable (Simulated's rope scenes), engine, train. */
    private static List<ResourceLocation> ponderComponents() {
        return List.of(BoilerBlocks.BOILER_BOGEY.getId(), LoconauticsRegistries.HOSE_WINCH.getId(),
                LoconauticsRegistries.STEEL_CABLE.getId(), SmallEngineBlocks.ENGINES.get(DyeColor.RED).getId(),
                LoconauticsRegistries.TRANSMISSION.getId());
    }

    private static void assertReported(String line) {
        assertTrue(report.contains(line), line + " is missing from\n" + String.join("\n", report));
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
    void everyLoaderKeyLayerAndPonderPluginIsRegistered() {
        for (String loader : List.of("connected", "connected_variant", "copycat_bed", "copycat_boxes")) {
            assertReported("geometryLoader " + LoconauticsConstants.id(loader));
        }
        assertReported("spriteSource " + LoconauticsConstants.id("palette_swap"));
        for (String key : List.of("casing_picker", "variant_picker", "grab_rotate")) {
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
     * what it collected; the arguments are Ponder components whose scenes must be registered.
     */
    static final class ClientStart {
        public static void main(String[] components) {
            try {
                report(components);
            } catch (Throwable t) {
                t.printStackTrace(System.out);
                System.exit(1);
            }
            // The loader may leave threads running; the report is complete, so the JVM ends here.
            System.exit(0);
        }

        private static void report(String[] components) {
            ModLoader loader = ModLoader.load(Dist.CLIENT);
            loader.mods().forEach(mod -> System.out.println("mod " + mod.getClass().getName()));
            ModContainer container = loader.container(LoconauticsConstants.MOD_ID);
            container.getConfigs().keySet().forEach(type -> System.out.println("config " + type));
            container.getCustomExtension(IConfigScreenFactory.class)
                    .ifPresent(factory -> System.out.println("extension IConfigScreenFactory"));
            loader.clientReloadListeners()
                    .forEach(listener -> System.out.println("reloadListener " + listener.getClass().getSimpleName()));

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
            Map.of("casing_picker", CasingPickerClient.OPEN_KEY, "variant_picker", ScrollPickerHandler.OPEN_KEY,
                    "grab_rotate", GrabClientHandler.ROTATE_MODE).forEach((name, key) -> {
                        if (keys.contains(key)) System.out.println("keyMapping " + name);
                    });
            loader.postModBus(new RegisterGuiLayersEvent()).getLayers().keySet()
                    .forEach(id -> System.out.println("guiLayer " + id));

            PonderIndex.registerAll();
            for (String component : components) {
                if (!component.equals("--client") && !PonderIndex.getStoryBoards(ResourceLocation.parse(component)).isEmpty()) {
                    System.out.println("ponder " + component);
                }
            }
        }
    }
}
