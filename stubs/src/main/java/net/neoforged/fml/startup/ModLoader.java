// Stand-in for NeoForge: the mod loader, which finds, builds and sets up the mods on the class path.
package net.neoforged.fml.startup;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllMenuTypes;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.logistics.packagePort.PackagePortScreen;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;
import com.simibubi.create.content.contraptions.actors.roller.RollerRenderer;
import com.simibubi.create.content.decoration.steamWhistle.WhistleRenderer;
import com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer;
import com.simibubi.create.content.processing.burner.BlazeBurnerRenderer;
import com.simibubi.create.content.processing.burner.BlazeBurnerVisual;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityRenderer;
import com.simibubi.create.content.trains.track.TrackVisual;
import com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorRenderer;
import dev.simulated_team.simulated.content.blocks.rope.rope_winch.RopeWinchRenderer;
import dev.simulated_team.simulated.index.SimBlockEntityTypes;
import dev.simulated_team.simulated.index.SimBlocks;
import com.simibubi.create.content.contraptions.actors.psi.PortableFluidInterfaceBlockEntity;
import com.simibubi.create.content.contraptions.actors.psi.PortableItemInterfaceBlockEntity;
import net.createmod.ponder.foundation.PonderIndex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.geometry.IGeometryLoader;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapType;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

/**
 * Loads every mod whose META-INF/neoforge.mods.toml is on the class path: scans its class files for
 * {@code @Mod} and {@code @EventBusSubscriber} classes, checks its mixin configs, builds one mod bus
 * per mod id, constructs the mods, registers the subscribers and posts the registry and setup events
 * in NeoForge's order. Only one loader runs per process: the registries and the game bus are global.
 */
public final class ModLoader {
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String PSEUDO = "Lorg/spongepowered/asm/mixin/Pseudo;";
    private static final String DEFERRED = "Lnet/neoforged/neoforge/registries/Deferred";
    /**
     * Registries whose entries others' entries are built from fill first, in this order (fluid
     * types before fluids, fluids before liquid blocks, blocks before items and block entity types);
     * the rest follow in the order they were created.
     */
    private static final List<String> REGISTRY_ORDER = List.of("neoforge:fluid_type", "minecraft:sound_event",
            "minecraft:fluid", "minecraft:mob_effect", "minecraft:block", "minecraft:data_component_type",
            "minecraft:entity_type", "minecraft:item", "minecraft:particle_type", "minecraft:block_entity_type");
    private static ModLoader loaded;

    /** One mod jar or classes folder: its root and what its neoforge.mods.toml declares. */
    public record ModFile(Path root, List<String> modIds, List<String> mixinConfigs, Map<String, ClassInfo> classes) {
    }

    private final Dist dist;
    private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    private final List<ModFile> files = new ArrayList<>();
    private final Map<String, IEventBus> modBuses = new LinkedHashMap<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final List<Object> mods = new ArrayList<>();
    private final List<Class<?>> subscribers = new ArrayList<>();
    private final List<String> missingMixins = new ArrayList<>();
    /** The mixins listed for this side, each with its target classes, and which of them are @Pseudo. */
    private final Map<String, List<String>> mixinTargets = new LinkedHashMap<>();
    private final Set<String> pseudoMixins = new HashSet<>();
    private Map<String, String> unappliedMixins = Map.of();
    private final List<String> unresolved = new ArrayList<>();
    private final List<DataMapType<?, ?>> dataMapTypes = new ArrayList<>();
    private final List<TicketController> ticketControllers = new ArrayList<>();
    private final Map<PackType, List<RepositorySource>> packSources = new HashMap<>();
    private final List<PreparableReloadListener> clientReloadListeners = new ArrayList<>();
    private Map<ResourceLocation, IGeometryLoader<?>> geometryLoaders = Map.of();
    private RegisterColorHandlersEvent.Block blockColors;
    private RegisterColorHandlersEvent.Item itemColors;
    private int holders;

    private ModLoader(Dist dist) {
        this.dist = dist;
    }

    /** Finds, constructs and sets up all mods for the given side; once per process. */
    public static synchronized ModLoader load(Dist dist) {
        if (loaded != null) {
            throw new IllegalStateException("The mods are already loaded");
        }
        loaded = new ModLoader(dist);
        loaded.run();
        return loaded;
    }

    /** The loader of this process, or null before {@link #load}. */
    public static ModLoader get() {
        return loaded;
    }

    static void log(String message) {
        System.out.println("[loader] " + message);
    }

    private void run() {
        FMLEnvironment.dist = dist;
        findModFiles();
        injectTranslations();
        files.forEach(this::checkMixins);
        for (ModFile file : files) {
            for (String modId : file.modIds()) {
                modBuses.put(modId, BusBuilder.builder().markerType(IModBusEvent.class).build());
                containers.put(modId, new ModContainer(modId));
            }
        }
        files.forEach(this::constructMods);

        // NeoForge's registries join the root registry when their class loads.
        NeoForgeRegistries.FLUID_TYPES.key();
        // Create, loaded beside the mod, registers all its blocks (AllBlocks' class init) with the rest.
        AllBlocks.TRACK.get();
        // Simulated does the same (SimBlocks' class init).
        SimBlocks.HANDLE.get();
        List<Registry<?>> registries = new ArrayList<>(BuiltInRegistries.REGISTRY.stream().toList());
        registries.sort(Comparator.comparingInt(registry -> {
            int index = REGISTRY_ORDER.indexOf(registry.key().location().toString());
            return index < 0 ? REGISTRY_ORDER.size() : index;
        }));
        for (Registry<?> registry : registries) {
            postModBus(new RegisterEvent(registry.key(), registry));
        }
        files.forEach(this::checkHolders);
        log(holders + " registry entries resolve, " + unresolved.size() + " do not");
        unresolved.forEach(entry -> System.err.println("[loader] unresolved: " + entry));

        if (dist == Dist.CLIENT) {
            postModBus(new RegisterClientExtensionsEvent());
        }
        postModBus(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            CreateClient.init();
            registerHostVisuals();
            postModBus(new FMLClientSetupEvent());
            // Ponder registers the scenes of the plugins the mods added in their client setup.
            PonderIndex.registerAll();
        }
        // After setup NeoForge also posts InterModEnqueueEvent, InterModProcessEvent and
        // FMLLoadCompleteEvent. None of these is posted here, so listeners for them never run.
        postModBus(new BlockEntityTypeAddBlocksEvent());
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        // NeoForge's own providers for vanilla blocks, before the mods'.
        capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.CHEST, (chest, side) -> new InvWrapper(chest));
        capabilities.registerBlockEntity(Capabilities.ItemHandler.BLOCK, BlockEntityType.HOPPER, (hopper, side) -> new InvWrapper(hopper));
        // Create's, which it registers on its own mod bus.
        PortableItemInterfaceBlockEntity.registerCapabilities(capabilities);
        PortableFluidInterfaceBlockEntity.registerCapabilities(capabilities);
        postModBus(capabilities);
        postModBus(new RegisterPayloadHandlersEvent());
        dataMapTypes.addAll(postModBus(new RegisterDataMapTypesEvent()).getTypes());
        ticketControllers.addAll(postModBus(new RegisterTicketControllersEvent()).getControllers());
        for (PackType type : dist == Dist.CLIENT ? PackType.values() : new PackType[] {PackType.SERVER_DATA}) {
            List<RepositorySource> sources = packSources.computeIfAbsent(type, t -> new ArrayList<>());
            postModBus(new AddPackFindersEvent(type, sources::add));
        }
        if (dist == Dist.CLIENT) {
            postModBus(new RegisterKeyMappingsEvent());
            clientReloadListeners.addAll(postModBus(new RegisterClientReloadListenersEvent()).getListeners());
            blockColors = postModBus(new RegisterColorHandlersEvent.Block());
            itemColors = postModBus(new RegisterColorHandlersEvent.Item());
            postModBus(new RegisterSpriteSourceTypesEvent());
            geometryLoaders = postModBus(new ModelEvent.RegisterGeometryLoaders()).getLoaders();
            Minecraft.getInstance().particleEngine.registerAll(postModBus(new RegisterParticleProvidersEvent()).getProviders());
            EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
            registerHostRenderers(renderers);
            postModBus(renderers);
            Minecraft.getInstance().getBlockEntityRenderDispatcher().setRenderers(renderers.getBlockEntityRenderers());
            Minecraft.getInstance().levelRenderer.setEntityRenderers(renderers.getEntityRenderers());
            // Create's schedule editor and package port screen are its own, registered beside the mods'.
            RegisterMenuScreensEvent screens = new RegisterMenuScreensEvent();
            screens.register(AllMenuTypes.SCHEDULE.get(), ScheduleScreen::new);
            screens.register(AllMenuTypes.PACKAGE_PORT.get(), PackagePortScreen::new);
            MenuScreens.registerAll(postModBus(screens).getScreens());
            // Create's goggle overlay is a layer of its own, beside the mods'.
            RegisterGuiLayersEvent layers = new RegisterGuiLayersEvent();
            layers.registerAboveAll(ResourceLocation.fromNamespaceAndPath("create", "goggle_info"), GoggleOverlayRenderer::renderOverlay);
            Minecraft.getInstance().gui.setLayers(postModBus(layers).getLayers());
        }
        unappliedMixins = MixinAgent.report(mixinTargets, pseudoMixins);
        log("mixins: " + (mixinTargets.size() - unappliedMixins.size()) + " of " + mixinTargets.size() + " applied ("
                + (dist == Dist.CLIENT ? "client" : "server") + ")" + (MixinAgent.active() ? "" : ", no mixin agent"));
        unappliedMixins.forEach((mixin, reason) -> log("mixin not applied: " + mixin + ": " + reason));
        log("loaded " + String.join(", ", modBuses.keySet()) + " (" + dist + "): " + mods.size() + " mod classes, "
                + subscribers.size() + " event subscribers");
    }

    /**
     * Create's and Simulated's own block entity renderers, which they register with the mods' (first,
     * so that a mod may put its own in their place).
     */
    private static void registerHostRenderers(EntityRenderersEvent.RegisterRenderers renderers) {
        renderers.registerBlockEntityRenderer(AllBlockEntityTypes.BOGEY.get(), BogeyBlockEntityRenderer::new);
        renderers.registerBlockEntityRenderer(AllBlockEntityTypes.HEATER.get(), BlazeBurnerRenderer::new);
        renderers.registerBlockEntityRenderer(AllBlockEntityTypes.STEAM_WHISTLE.get(), WhistleRenderer::new);
        renderers.registerBlockEntityRenderer(AllBlockEntityTypes.MECHANICAL_ROLLER.get(), RollerRenderer::new);
        renderers.registerBlockEntityRenderer(AllBlockEntityTypes.REDSTONE_LINK.get(), SmartBlockEntityRenderer::new);
        renderers.registerBlockEntityRenderer(SimBlockEntityTypes.ROPE_WINCH.get(), RopeWinchRenderer::new);
        renderers.registerBlockEntityRenderer(SimBlockEntityTypes.ROPE_CONNECTOR.get(), RopeConnectorRenderer::new);
    }

    /** Create's own visuals, registered before the mods' client setup (a mod may put its own in their place). */
    private static void registerHostVisuals() {
        SimpleBlockEntityVisualizer.builder(AllBlockEntityTypes.HEATER.get()).factory(BlazeBurnerVisual::new).apply();
        SimpleBlockEntityVisualizer.builder(AllBlockEntityTypes.TRACK.get()).factory(TrackVisual::new).apply();
    }

    /** Posts the event on every mod's bus, in load order, then on the optional mods' stand-ins' bus, and returns it. */
    public <T extends Event> T postModBus(T event) {
        modBuses.values().forEach(bus -> bus.post(event));
        net.neoforged.fml.ModList.standInModBus().post(event);
        return event;
    }

    private void findModFiles() {
        // Only META-INF/neoforge.mods.toml files on the context class loader's class path are
        // found here. NeoForge's loader also finds mod jars in the game's mods folder.
        try {
            Enumeration<URL> tomls = classLoader.getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL url = tomls.nextElement();
                Path root;
                if (url.getProtocol().equals("jar")) {
                    String jar = url.toString().substring("jar:".length(), url.toString().indexOf("!/"));
                    root = FileSystems.newFileSystem(Path.of(new URI(jar))).getPath("/");
                } else {
                    root = Path.of(url.toURI()).getParent().getParent();
                }
                files.add(readModFile(root));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        if (files.isEmpty()) {
            throw new IllegalStateException("No META-INF/neoforge.mods.toml on the class path: no mod to load");
        }
    }

    private ModFile readModFile(Path root) throws IOException {
        Config toml;
        try (Reader reader = Files.newBufferedReader(root.resolve("META-INF/neoforge.mods.toml"))) {
            toml = new TomlParser().parse(reader);
        }
        List<String> modIds = new ArrayList<>();
        for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) {
            modIds.add(mod.get("modId"));
        }
        List<String> mixinConfigs = new ArrayList<>();
        for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) {
            mixinConfigs.add(mixin.get("config"));
        }
        Map<String, ClassInfo> classes = new LinkedHashMap<>();
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                String fileName = path.getFileName().toString();
                if (fileName.equals("module-info.class") || fileName.equals("package-info.class")) {
                    continue;
                }
                try (InputStream in = Files.newInputStream(path)) {
                    ClassInfo info = ClassInfo.read(in);
                    classes.put(info.name(), info);
                }
            }
        }
        log("mod file " + root.toUri() + ": " + String.join(", ", modIds) + ", " + classes.size() + " classes");
        return new ModFile(root, modIds, mixinConfigs, classes);
    }

    /** Every assets/<namespace>/lang/en_us.json of the mod files goes into the language table. */
    private void injectTranslations() {
        // Only each namespace's en_us.json is read, once at load, and a key from a later file
        // overwrites an earlier one. On the client, NeoForge instead loads the selected language's
        // files from the resource packs at every resource reload.
        Map<String, String> table = new HashMap<>();
        for (ModFile file : files) {
            Path assets = file.root().resolve("assets");
            if (!Files.isDirectory(assets)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(assets)) {
                for (Path namespace : namespaces.toList()) {
                    Path lang = namespace.resolve("lang/en_us.json");
                    if (Files.isRegularFile(lang)) {
                        try (Reader reader = Files.newBufferedReader(lang)) {
                            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                table.put(entry.getKey(), entry.getValue().getAsString());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Language.inject(Language.fromMap(table));
        log(table.size() + " translations");
    }

    /** Each class listed in a mixin config must carry @Mixin; classes not in the build are reported. */
    private void checkMixins(ModFile file) {
        for (String configName : file.mixinConfigs()) {
            JsonObject config;
            try (Reader reader = Files.newBufferedReader(file.root().resolve(configName))) {
                config = JsonParser.parseReader(reader).getAsJsonObject();
            } catch (IOException e) {
                throw new UncheckedIOException("Mixin config " + configName + " cannot be read", e);
            }
            String pkg = config.get("package").getAsString();
            int listed = 0;
            int missing = 0;
            for (String side : List.of("mixins", "client", "server")) {
                if (!config.has(side)) {
                    continue;
                }
                boolean thisSide = side.equals("mixins") || side.equals("client") == (dist == Dist.CLIENT);
                for (JsonElement element : config.getAsJsonArray(side)) {
                    String name = pkg + "." + element.getAsString();
                    ClassInfo info = file.classes().get(name);
                    listed++;
                    if (info == null) {
                        missingMixins.add(name);
                        missing++;
                    } else if (info.annotation(MIXIN) == null) {
                        throw new IllegalStateException("Mixin config " + configName + " lists " + name + ", which has no @Mixin");
                    } else if (thisSide) {
                        mixinTargets.put(name, targets(info.annotation(MIXIN)));
                        if (info.annotation(PSEUDO) != null) {
                            pseudoMixins.add(name);
                        }
                    }
                }
            }
            log("mixin config " + configName + ": " + listed + " classes listed, " + (listed - missing) + " carry @Mixin, "
                    + missing + " are not in the build");
        }
    }

    /** The target class names of a @Mixin: its class values and its string targets. */
    private static List<String> targets(Map<String, Object> mixin) {
        List<String> targets = new ArrayList<>();
        for (Object value : (List<?>) mixin.getOrDefault("value", List.of())) {
            String descriptor = (String) value;
            targets.add(descriptor.substring(1, descriptor.length() - 1).replace('/', '.'));
        }
        for (Object target : (List<?>) mixin.getOrDefault("targets", List.of())) {
            targets.add(((String) target).replace('/', '.'));
        }
        return targets;
    }

    private void constructMods(ModFile file) {
        List<ClassInfo> entries = new ArrayList<>();
        for (ClassInfo info : file.classes().values()) {
            Map<String, Object> mod = info.annotation(MOD);
            if (mod == null) {
                continue;
            }
            if (!file.modIds().contains((String) mod.get("value"))) {
                throw new IllegalStateException(info.name() + " is a @Mod for " + mod.get("value") + ", which "
                        + file.root().toUri() + " does not declare");
            }
            if (forThisSide(mod.get("dist"))) {
                entries.add(info);
            }
        }
        // The common entry is built before the side-only ones.
        entries.sort((a, b) -> Boolean.compare(a.annotation(MOD).containsKey("dist"), b.annotation(MOD).containsKey("dist")));
        for (ClassInfo info : entries) {
            String modId = (String) info.annotation(MOD).get("value");
            mods.add(construct(loadClass(info.name()), modId));
            log("constructed " + info.name() + " for " + modId);
        }
        for (String modId : file.modIds()) {
            if (entries.stream().noneMatch(info -> info.annotation(MOD).get("value").equals(modId))) {
                System.err.println("[loader] mod " + modId + " has no @Mod class for " + dist + " in the build: nothing constructed");
            }
        }
        for (ClassInfo info : file.classes().values()) {
            Map<String, Object> subscriber = info.annotation(SUBSCRIBER);
            if (subscriber == null || !forThisSide(subscriber.get("value"))) {
                continue;
            }
            String modId = (String) subscriber.getOrDefault("modid", file.modIds().getFirst());
            if (!modBuses.containsKey(modId)) {
                throw new IllegalStateException(info.name() + " subscribes for " + modId + ", which is not loaded");
            }
            registerSubscriber(loadClass(info.name()), modBuses.get(modId));
        }
    }

    /** An absent dist element means both sides. */
    private boolean forThisSide(Object dists) {
        return dists == null || ((List<?>) dists).contains(dist.name());
    }

    private Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, classLoader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Class " + name + " is in the mod file but cannot be loaded", e);
        }
    }

    /** Calls the mod's one public constructor, which may take the mod bus, the container and the dist. */
    private Object construct(Class<?> type, String modId) {
        Constructor<?>[] constructors = type.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException(type.getName() + " must have exactly one public constructor");
        }
        Class<?>[] parameters = constructors[0].getParameterTypes();
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] == IEventBus.class) {
                arguments[i] = modBuses.get(modId);
            } else if (parameters[i] == ModContainer.class) {
                arguments[i] = containers.get(modId);
            } else if (parameters[i] == Dist.class) {
                arguments[i] = dist;
            } else {
                throw new IllegalStateException(type.getName() + " takes a " + parameters[i].getName()
                        + "; a mod constructor may take IEventBus, ModContainer and Dist");
            }
        }
        try {
            return constructors[0].newInstance(arguments);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + modId + " failed to construct " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each static @SubscribeEvent method goes on the bus the class's annotation names. */
    private void registerSubscriber(Class<?> type, IEventBus modBus) {
        IEventBus bus = type.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
        for (Method method : type.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null) {
                continue;
            }
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException(type.getName() + "." + method.getName()
                        + " must be static and take one event to be an @EventBusSubscriber listener");
            }
            Class<? extends Event> eventType = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            addListener(bus, subscribe, eventType, method);
        }
        subscribers.add(type);
    }

    private static <T extends Event> void addListener(IEventBus bus, SubscribeEvent subscribe, Class<T> eventType, Method method) {
        bus.addListener(subscribe.priority(), subscribe.receiveCanceled(), eventType, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (e.getCause() instanceof Error error) {
                    throw error;
                }
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Every class with a static DeferredRegister or DeferredHolder field is initialized, and every
     * holder it keeps (directly, or in a static collection or map) must be bound by now.
     */
    private void checkHolders(ModFile file) {
        for (ClassInfo info : file.classes().values()) {
            if (info.staticFieldTypes().stream().noneMatch(type -> type.startsWith(DEFERRED))) {
                continue;
            }
            Class<?> type;
            try {
                type = Class.forName(info.name(), true, classLoader);
            } catch (ClassNotFoundException | LinkageError e) {
                unresolved.add(info.name() + " cannot be initialized: " + e);
                continue;
            }
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(null);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    continue;
                }
                Collection<?> values = value instanceof Collection<?> collection ? collection
                        : value instanceof Map<?, ?> map ? map.values() : Collections.singletonList(value);
                for (Object element : values) {
                    if (element instanceof DeferredHolder<?, ?> holder) {
                        holders++;
                        if (!holder.isBound()) {
                            unresolved.add(type.getName() + "." + field.getName() + " -> " + holder.getId());
                        }
                    }
                }
            }
        }
    }

    /**
     * The packs of the given type: each mod file (below the packs a finder puts at the bottom), then
     * the packs the mods' finders offer that are required or added automatically (a finder offers
     * null for a pack whose metadata does not read; that pack is left out).
     */
    public List<PackResources> packs(PackType type) {
        List<PackResources> packs = new ArrayList<>();
        for (ModFile file : files) {
            String id = "mod/" + String.join(",", file.modIds());
            packs.add(new PathPackResources(new PackLocationInfo(id, Component.literal(id), PackSource.BUILT_IN, Optional.empty()),
                    file.root()));
        }
        List<Pack> found = new ArrayList<>();
        packSources.getOrDefault(type, List.of()).forEach(source -> source.loadPacks(found::add));
        for (Pack pack : found) {
            if (pack != null && (pack.isRequired() || pack.location().source().shouldAddAutomatically())) {
                if (pack.getDefaultPosition() == Pack.Position.BOTTOM) {
                    packs.addFirst(pack.open());
                } else {
                    packs.add(pack.open());
                }
            }
        }
        return packs;
    }

    public Dist dist() {
        return dist;
    }

    public List<ModFile> files() {
        return files;
    }

    public List<Object> mods() {
        return mods;
    }

    public ModContainer container(String modId) {
        return containers.get(modId);
    }

    public IEventBus modBus(String modId) {
        return modBuses.get(modId);
    }

    /** The @EventBusSubscriber classes registered for this side. */
    public List<Class<?>> subscribers() {
        return subscribers;
    }

    /** Registry entries kept by the mods' classes that did not resolve, with where they are kept. */
    public List<String> unresolvedEntries() {
        return unresolved;
    }

    /** How many registry entries the check found in the mods' classes. */
    public int checkedEntries() {
        return holders;
    }

    /** The mixins listed for this side that are not applied, each with the reason, in the configs' order. */
    public Map<String, String> unappliedMixins() {
        return unappliedMixins;
    }

    /** How many mixins the configs list for this side. */
    public int sideMixins() {
        return mixinTargets.size();
    }

    /** Mixin classes listed in a config but not in the build. */
    public List<String> missingMixins() {
        return missingMixins;
    }

    public List<DataMapType<?, ?>> dataMapTypes() {
        return dataMapTypes;
    }

    public List<TicketController> ticketControllers() {
        return ticketControllers;
    }

    public List<PreparableReloadListener> clientReloadListeners() {
        return clientReloadListeners;
    }

    /** The geometry loaders the mods registered, by the id a model file's "loader" names, in client mode. */
    public Map<ResourceLocation, IGeometryLoader<?>> geometryLoaders() {
        return geometryLoaders;
    }

    /** The tint handlers the mods registered for blocks, in client mode. */
    public RegisterColorHandlersEvent.Block blockColors() {
        return blockColors;
    }

    /** The tint handlers the mods registered for items, in client mode. */
    public RegisterColorHandlersEvent.Item itemColors() {
        return itemColors;
    }
}
