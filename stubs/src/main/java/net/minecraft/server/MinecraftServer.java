// Stand-in for Minecraft: net.minecraft.server.MinecraftServer, a plain server: its levels, players, commands and tick.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.startup.DataReload;

public class MinecraftServer implements CommandSource {
    private final Path worldFolder;
    private final ResourceManager resourceManager;
    private final StructureTemplateManager structureManager;
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final List<TickTask> tasks = new ArrayList<>();
    private final Thread serverThread = Thread.currentThread();
    private volatile boolean running = true;
    private int tickCount;

    /** A server saving into worldFolder, reading data packs through resources, with the overworld and the nether. */
    public MinecraftServer(Path worldFolder, ResourceManager resources) {
        this.worldFolder = worldFolder;
        this.resourceManager = resources;
        this.structureManager = new StructureTemplateManager(resources, registryAccess.lookupOrThrow(Registries.BLOCK));
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER));
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public ResourceManager getResourceManager() { return resourceManager; }
    public StructureTemplateManager getStructureManager() { return structureManager; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public int getTickCount() { return tickCount; }
    public boolean isRunning() { return running; }
    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Where the resource lives in the world folder. */
    public Path getWorldPath(LevelResource resource) { return worldFolder.resolve(resource.getId()).normalize(); }

    /** Queues the task; it runs on the server thread at the first tick at or after its tick. */
    public void tell(TickTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * This stub always queues the task, even on the server thread; Minecraft's execute runs the
     * runnable at once when it is called on the server thread.
     */
    public void execute(Runnable runnable) { tell(new TickTask(tickCount, runnable)); }

    /** One server tick: queued tasks that are due, then every level. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        List<TickTask> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.getTick() <= tickCount && due.add(t));
        }
        due.forEach(Runnable::run);
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
    }

    /** Asks the server to stop. */
    public void halt(boolean waitForShutdown) { running = false; }

    /** Reads the data packs again (/reload), then sends the data to every player. */
    public void reloadResources() {
        DataReload.reload(this);
        playerList.reloadResources();
    }

    /** Stops the server and saves the players' data and every level: its chunks and sub-levels, then its saved data. */
    public void stopServer() {
        running = false;
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.unloadChunks();
            level.getDataStorage().save();
        }
    }

    /** The console: permission 4, at the overworld origin, feedback printed. */
    public CommandSourceStack createCommandSourceStack() {
        // This stub always places the console at Vec3.ZERO, while Minecraft uses the overworld's
        // shared spawn position when the overworld exists.
        return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, overworld(), 4, "Server", Component.literal("Server"), this, null);
    }

    @Override public void sendSystemMessage(Component message) { System.out.println(message.getString()); }
    @Override public boolean acceptsSuccess() { return true; }
    @Override public boolean acceptsFailure() { return true; }
    @Override public boolean shouldInformAdmins() { return false; }
}
