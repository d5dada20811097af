// Stand-in for Minecraft: net.minecraft.server.level.ServerLevel, a level on the server, with its chunks, players and saved data.
package net.minecraft.server.level;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Path folder;
    private long dayTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType type) {
        super(dimension, server.registryAccess(), type, false);
        this.server = server;
        this.chunkSource = new ServerChunkCache(this, null);
        this.folder = storageFolder(dimension, server.getWorldPath(new LevelResource(".")));
        this.dataStorage = new DimensionDataStorage(folder.resolve("data"), registryAccess());
    }

    /** The overworld saves in the world folder, the nether in DIM-1, the end in DIM1, others under dimensions/. */
    private static Path storageFolder(ResourceKey<Level> dimension, Path world) {
        if (dimension == Level.OVERWORLD) return world;
        if (dimension == Level.NETHER) return world.resolve("DIM-1");
        if (dimension == Level.END) return world.resolve("DIM1");
        return world.resolve("dimensions").resolve(dimension.location().getNamespace()).resolve(dimension.location().getPath());
    }

    /** The folder the level saves into: its chunks, saved data and stored sub-levels. */
    public Path getLevelFolder() { return folder; }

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

    /** The sound reaches the clients of the players within its range (16 blocks, farther when louder), all but the one named. */
    @Override
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = 16 * Math.max(1, volume);
        for (ServerPlayer near : players())
            if (near != player && near.distanceToSqr(new Vec3(x, y, z)) < range * range)
                near.connection.send(new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch));
    }

    /** A particle added on this level: its kind, where it appears and how it moves. */
    public record RecordedParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** How many of the latest particles are kept. */
    private static final int RECORDED_PARTICLES = 1024;
    private final ArrayDeque<RecordedParticle> particles = new ArrayDeque<>();

    /** No client draws here: the particle is recorded, the latest ones kept. */
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        synchronized (particles) {
            if (particles.size() == RECORDED_PARTICLES) particles.removeFirst();
            particles.addLast(new RecordedParticle(particle, x, y, z, dx, dy, dz));
        }
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z,
            double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    /** The particles recorded on this level, oldest first. */
    public List<RecordedParticle> recordedParticles() {
        synchronized (particles) {
            return List.copyOf(particles);
        }
    }

    /** A block event (such as a bell's swing) for the block's client animation; no block reacts to one on the server here, so it is dropped. */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    /** Only the chunks loaded now are there; the others load when touched. */
    @Override
    public boolean hasChunk(int x, int z) { return chunks.containsKey(ChunkPos.asLong(x, z)); }

    /** Entities tick where a player or a ticket holds the chunk closely enough. */
    @Override
    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos) && chunkSource.getTicketLevel(pos.getX() >> 4, pos.getZ() >> 4) <= DistanceManager.ENTITY_TICKING_LEVEL;
    }

    List<LevelChunk> loadedChunks() { return new ArrayList<>(chunks.values()); }

    @Override
    protected void chunkChanged(LevelChunk chunk) { chunkSource.touch(chunk.getPos().toLong()); }

    /** The sub-levels standing in the chunk go into Sable's storage with it. */
    @Override
    public void unloadChunk(LevelChunk chunk) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(this);
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            if (chunkOf(sub).equals(chunk.getPos())) {
                container.getHoldingChunkMap().moveToUnloaded(sub, chunk.getPos());
            }
        }
        super.unloadChunk(chunk);
    }

    /** Stores every live sub-level, unloads every chunk, then writes Sable's stored sub-levels, as a stopping server does. */
    @Override
    public void unloadChunks() {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(this);
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            container.getHoldingChunkMap().moveToUnloaded(sub, chunkOf(sub));
        }
        super.unloadChunks();
        container.getHoldingChunkMap().save();
    }

    private static ChunkPos chunkOf(ServerSubLevel sub) {
        return new ChunkPos(BlockPos.containing(sub.logicalPose().position().x(), 0, sub.logicalPose().position().z()));
    }

    private Path chunkFile(ChunkPos pos) { return folder.resolve("chunks").resolve("c." + pos.x + "." + pos.z + ".dat"); }

    /** A chunk with blocks or block entities is written in plain NBT: each section's palette and states, and the block entities' data. */
    @Override
    protected void writeChunk(LevelChunk chunk) {
        Path file = chunkFile(chunk.getPos());
        ListTag sections = new ListTag();
        for (int i = 0; i < chunk.getSections().length; i++) {
            LevelChunkSection section = chunk.getSection(i);
            if (section.hasOnlyAir()) continue;
            ListTag palette = new ListTag();
            Map<BlockState, Integer> ids = new HashMap<>();
            int[] states = new int[4096];
            for (int at = 0; at < states.length; at++) {
                states[at] = ids.computeIfAbsent(section.getBlockState(at & 15, at >> 8, (at >> 4) & 15), state -> {
                    palette.add(NbtUtils.writeBlockState(state));
                    return palette.size() - 1;
                });
            }
            CompoundTag tag = new CompoundTag();
            tag.putInt("Index", i);
            tag.put("Palette", palette);
            tag.putIntArray("States", states);
            sections.add(tag);
        }
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
            CompoundTag tag = blockEntity.saveWithoutMetadata(registryAccess());
            tag.putInt("x", blockEntity.getBlockPos().getX());
            tag.putInt("y", blockEntity.getBlockPos().getY());
            tag.putInt("z", blockEntity.getBlockPos().getZ());
            blockEntities.add(tag);
        }
        if (sections.isEmpty() && blockEntities.isEmpty() && !Files.exists(file)) return;
        CompoundTag root = new CompoundTag();
        root.put("Sections", sections);
        root.put("BlockEntities", blockEntities);
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not write chunk " + file, e);
        }
    }

    @Override
    protected void readChunk(LevelChunk chunk) {
        Path file = chunkFile(chunk.getPos());
        if (!Files.exists(file)) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read chunk " + file, e);
        }
        HolderGetter<Block> blocks = holderLookup(Registries.BLOCK);
        for (Tag raw : root.getList("Sections", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            ListTag palette = tag.getList("Palette", Tag.TAG_COMPOUND);
            BlockState[] states = new BlockState[palette.size()];
            for (int i = 0; i < states.length; i++) states[i] = NbtUtils.readBlockState(blocks, palette.getCompound(i));
            int[] at = tag.getIntArray("States");
            LevelChunkSection section = chunk.getSection(tag.getInt("Index"));
            for (int i = 0; i < at.length; i++) {
                if (!states[at[i]].isAir()) section.setBlockState(i & 15, i >> 8, (i >> 4) & 15, states[at[i]]);
            }
        }
        for (Tag raw : root.getList("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) raw;
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockState state = chunk.getBlockState(pos);
            BlockEntity blockEntity = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
            if (blockEntity != null) {
                blockEntity.loadWithComponents(tag, registryAccess());
                setBlockEntity(blockEntity);
            }
        }
    }

    @Override
    public void tick(BooleanSupplier hasTimeLeft) {
        super.tick(hasTimeLeft);
        dayTime++;
        chunkSource.tick();
        SubLevelContainer.getContainer(this).tick();
    }
}
