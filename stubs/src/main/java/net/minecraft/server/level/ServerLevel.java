// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel, a level on the server, with its chunks, players and saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, server.registryAccess(), type, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, null);
        Path folder = storageFolder(dimension, server.getWorldPath(new LevelResource(".")));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
    }

    /** The overworld saves in the world folder, the nether in DIM-1, the end in DIM1, others under dimensions/. */
    private static Path storageFolder(ResourceKey<Level> dimension, Path world) {
        if (dimension == Level.OVERWORLD) return world;
        if (dimension == Level.NETHER) return world.resolve("DIM-1");
        if (dimension == Level.END) return world.resolve("DIM1");
        return world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerLevel getLevel() { return this; }

    /** The plain server generates no terrain, so its seed is 0. */
    @Override public long getSeed() { return 0L; }
    @Override
    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** The day cycle's clock: 0 at 6:00, 1000 ticks an hour, counting on from day to day; each tick adds one. */
    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    /** The level's saved data, kept in data/ under the level's folder. */
    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : super.players()) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    /** Particles go to the players' clients; there are none to draw them here. Returns how many players would get them. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double dx, double dy, double dz, double speed) {
        return players().size();
    }

    /** A block event (such as a bell's swing) for the block's client animation; no block reacts to one on the server here, so it is dropped. */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    @Override
    public void tick(BooleanSupplier hasTimeLeft) {
        super.tick(hasTimeLeft);
        dayTime++;
        chunkSource.tick();
        SubLevelContainer.getContainer(this).tick();
    }
}
