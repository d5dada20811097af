// Stand-in for NeoForge: the dedicated server start, which loads the mods, runs one world and reads console commands.
package net.neoforged.fml.startup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * A plain dedicated server: one overworld level saved in the given folder, the mods' data packs
 * loaded, commands registered, 20 ticks a second, and a console that runs each line of standard
 * input as a command of permission 4 and prints its feedback. {@code stop} (or the end of the
 * input) saves the level's data and ends it.
 *
 * <p>Usage: {@code DedicatedServer [--client] [world folder]}; the folder defaults to {@code world}.
 * With {@code --client} the mods are loaded as on a client (client entries and client registration
 * events, client reload listeners over the assets), the client's user joins the world, and each tick
 * the client ticks after the server.
 */
public final class DedicatedServer {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final String STOP_AT_END = "stop";

    /** The name the client's user plays under. */
    private static final String CLIENT_USER = "Player";

    private final MinecraftServer server;
    private final MultiPackResourceManager resources;
    /** In client mode, the client's resources, kept open for the client while it runs; else null. */
    private final MultiPackResourceManager assets;
    /** In client mode, what the server sends the client each tick; else null. */
    private static ClientSync sync;

    private DedicatedServer(MinecraftServer server, MultiPackResourceManager resources, MultiPackResourceManager assets) {
        this.server = server;
        this.resources = resources;
        this.assets = assets;
    }

    public static void main(String[] args) {
        boolean client = false;
        Path world = Path.of("world");
        for (String arg : args) {
            if (arg.equals("--client")) {
                client = true;
            } else if (arg.startsWith("--")) {
                System.err.println("Usage: DedicatedServer [--client] [world folder]");
                System.exit(2);
            } else {
                world = Path.of(arg);
            }
        }
        int code = 0;
        try {
            ModLoader loader = ModLoader.load(client ? Dist.CLIENT : Dist.DEDICATED_SERVER);
            DedicatedServer server = start(loader, world);
            server.run(System.in);
        } catch (RuntimeException | Error e) {
            e.printStackTrace();
            code = 1;
        }
        System.exit(code);
    }

    /** Starts the server on the loaded mods: commands, data, ticket checks, then the started event. */
    public static DedicatedServer start(ModLoader loader, Path worldFolder) {
        try {
            Files.createDirectories(worldFolder);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the world folder " + worldFolder, e);
        }
        MultiPackResourceManager assets = null;
        if (loader.dist() == Dist.CLIENT) {
            assets = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, loader.packs(PackType.CLIENT_RESOURCES));
            DataReload.run(assets, loader.clientReloadListeners());
            Minecraft.getInstance().setResourceManager(assets);
            loader.postModBus(new ModelEvent.ModifyBakingResult(
                    Minecraft.getInstance().getModelManager().bakeModels(assets, loader.geometryLoaders())));
            sync = new ClientSync();
            ModLoader.log(loader.clientReloadListeners().size() + " client reload listeners read the assets");
        }
        List<PackResources> packs = DataReload.withVanillaPack(loader.packs(PackType.SERVER_DATA));
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        MinecraftServer server = new MinecraftServer(worldFolder, resources);
        ServerLifecycleHooks.handleServerAboutToStart(server);

        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        DataReload.loadDamageTypes(resources);
        DataReload.reload(server);

        for (ServerLevel level : server.getAllLevels()) {
            for (TicketController controller : loader.ticketControllers()) {
                controller.validateTickets(level);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        ModLoader.log("server started in " + worldFolder.toAbsolutePath().normalize() + " with "
                + server.getCommands().getDispatcher().getRoot().getChildren().size() + " commands");
        if (assets != null) {
            joinClient(server);
        }
        return new DedicatedServer(server, resources, assets);
    }

    /**
     * The client's user joins: the user's player enters the server's overworld, and the client gets
     * its own copy of that level with its local player in it.
     */
    private static void joinClient(MinecraftServer server) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + CLIENT_USER).getBytes(StandardCharsets.UTF_8)),
                CLIENT_USER);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, server.registryAccess(), server.overworld().dimensionType());
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        minecraft.gameMode = new MultiPlayerGameMode();
        minecraft.cameraEntity = minecraft.player;
        sync.join(player, minecraft.player);
        NeoForge.EVENT_BUS.post(new LevelEvent.Load(minecraft.level));
        ModLoader.log("client user " + CLIENT_USER + " joined");
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * One tick: the server tick event around each level's tick events and the server's own tick;
     * in client mode, then the client's tick.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
        // All levels' Pre events are posted before the server's tick and all their Post events
        // after it, whereas NeoForge posts each level's LevelTickEvent.Pre and Post right around
        // that level's own tick, inside the server tick.
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(level));
        }
        server.tickServer(hasTimeLeft);
        for (ServerLevel level : server.getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(level));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        if (assets != null) {
            sync.tick();
            Minecraft.getInstance().tick();
        }
    }

    /** Runs one console line as a command from the server console; its feedback is printed. */
    public void execute(String line) {
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
    }

    /**
     * Ticks 20 times a second, running the lines read from the input as commands between ticks,
     * until a command stops the server; the end of the input stops it too. Then stops the server.
     */
    public void run(InputStream input) {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread console = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    if (!line.isBlank()) {
                        lines.add(line.strip());
                    }
                }
            } catch (IOException e) {
                System.err.println("[loader] console input failed: " + e);
            }
            // At the end of the input this queues stop, so the server ends with it, while the
            // vanilla dedicated server's console thread of the same name just returns there and
            // leaves the server running.
            lines.add(STOP_AT_END);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        try {
            long next = System.nanoTime();
            while (server.isRunning()) {
                long wait = next - System.nanoTime();
                // Console lines run here between ticks, one per pass of the loop, while the
                // vanilla dedicated server queues console input and runs it within its tick.
                String line = wait > 0 ? lines.poll(wait, TimeUnit.NANOSECONDS) : lines.poll();
                if (line != null) {
                    execute(line);
                } else if (System.nanoTime() >= next) {
                    long deadline = next + TICK_NANOS;
                    tick(() -> System.nanoTime() < deadline);
                    // A server more than a second behind skips the missed ticks instead of catching up.
                    next = Math.max(deadline, System.nanoTime() - 20 * TICK_NANOS);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            stop();
        }
    }

    /** In client mode the client's user leaves first; then posts the stopping event, saves the levels' data, posts the stopped event. */
    public void stop() {
        if (assets != null) {
            leaveClient();
        }
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        ServerLifecycleHooks.handleServerStopped(server);
        resources.close();
        ModLoader.log("server stopped after " + server.getTickCount() + " ticks, level data saved");
    }

    private void leaveClient() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
            server.getPlayerList().remove(server.getPlayerList().getPlayer(minecraft.player.getUUID()));
        }
        if (minecraft.level != null) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(minecraft.level));
        }
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.cameraEntity = null;
        minecraft.level = null;
        minecraft.gameMode = null;
        minecraft.setResourceManager(null);
        assets.close();
    }
}
