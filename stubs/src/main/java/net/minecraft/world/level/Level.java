// Stand-in for Minecraft: net.minecraft.world.level.Level.
package net.minecraft.world.level;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/**
 * A plain level: chunks of block states and block entities by position, a list of entities,
 * scheduled block ticks and block entity tickers run by {@link #tick}. Sounds, particles and
 * level events go nowhere.
 */
public class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = dimensionKey("overworld");
    public static final ResourceKey<Level> NETHER = dimensionKey("the_nether");
    public static final ResourceKey<Level> END = dimensionKey("the_end");
    private static final int MAX_SHAPE_UPDATE_DEPTH = 512;

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final DimensionType dimensionType;
    protected final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final PriorityQueue<ScheduledTick> scheduledTicks = new PriorityQueue<>();
    private long scheduledCount;
    private long gameTime;
    private final DamageSources damageSources;
    /** Block entities set since the last tick, whose onLoad runs at the start of the next block entity tick. */
    private final List<BlockEntity> freshBlockEntities = new ArrayList<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public @Nullable LevelChunk getChunkNow(int x, int z) {
            return chunks.get(ChunkPos.asLong(x, z));
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return lightEngine;
        }
    };

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.dimensionType = dimensionType;
        this.isClientSide = isClientSide;
        this.damageSources = new DamageSources(registryAccess);
    }

    private static ResourceKey<Level> dimensionKey(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public <T> HolderGetter<T> holderLookup(ResourceKey<? extends Registry<? extends T>> registry) {
        return registryAccess.lookupOrThrow(registry);
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return null;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** The plain level has no weather. */
    public float getRainLevel(float partialTick) {
        return 0.0F;
    }

    /** The capability the block at pos offers on the given side, if any. */
    public <T, C> @Nullable T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        BlockState state = getBlockState(pos);
        return capability.getCapability(this, pos, state, state.hasBlockEntity() ? getBlockEntity(pos) : null, context);
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    // Height and chunks.

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // Accepts an x or z of exactly 30000000, which Minecraft rejects, since its horizontal
        // bound is exclusive at the top (-30000000 up to 29999999).
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    /** The chunk at x, z; a chunk not loaded is loaded (read from storage, if it was stored) and its load is posted. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(ChunkPos.asLong(x, z), chunk);
            readChunk(chunk);
            chunkChanged(chunk);
            NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, this));
        }
        return chunk;
    }

    /** Fills a chunk being loaded from storage; the plain level stores none. */
    protected void readChunk(LevelChunk chunk) {
    }

    /** Keeps a chunk that unloads; the plain level drops it. */
    protected void writeChunk(LevelChunk chunk) {
    }

    /** A chunk was loaded or one of its blocks changed. */
    protected void chunkChanged(LevelChunk chunk) {
    }

    /** Drops every chunk, as a stopping server does. */
    public void unloadChunks() {
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) {
            unloadChunk(chunk);
        }
    }

    /** Unloads the chunk: its unload is posted, it is stored, then its block entities are unloaded and it is dropped. */
    public void unloadChunk(LevelChunk chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, this));
        writeChunk(chunk);
        for (BlockEntity blockEntity : new ArrayList<>(chunk.getBlockEntities().values())) {
            blockEntity.onChunkUnloaded();
            blockEntity.setRemoved();
        }
        chunks.remove(chunk.getPos().toLong());
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean require) {
        return require || hasChunk(x, z) ? getChunk(x, z) : null;
    }

    /** Every chunk of the plain level is there: chunks are made when first touched. */
    @Override
    public boolean hasChunk(int x, int z) {
        return Math.abs(x) <= 1875000 && Math.abs(z) <= 1875000;
    }

    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos) && hasChunkAt(pos);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    // Blocks.

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            // Gives plain air above or below the build height, where Minecraft gives void air.
            return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
        }
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_SHAPE_UPDATE_DEPTH);
    }

    /**
     * Changes the block, runs the old block's onRemove and the new block's onPlace, makes or drops
     * the block entity, then tells the neighbours (flag 1) and lets them reshape (unless flag 16).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if (old == null) {
            return false;
        }
        chunkChanged(chunk);
        boolean moved = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) {
            old.onRemove(this, pos, state, moved);
            SubLevelPhysicsSystem physics = SubLevelPhysicsSystem.get(this);
            if (physics != null) {
                physics.handleBlockChange(SectionPos.of(pos), chunk.getSection(getSectionIndex(pos.getY())), pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, old, state);
            }
        }
        if (state.hasBlockEntity()) {
            BlockEntity existing = chunk.getBlockEntity(pos);
            if (existing == null || !existing.getType().isValid(state)) {
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) {
                    CompoundTag pending = chunk.getBlockEntityNbt(pos);
                    if (pending != null) {
                        created.loadWithComponents(pending, registryAccess);
                    }
                    setBlockEntity(created);
                }
            } else {
                existing.setBlockState(state);
            }
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, moved);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, old.getBlock());
            if (state.hasAnalogOutputSignal()) {
                updateNeighbourForOutputSignal(pos, state.getBlock());
            }
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            // Walks the neighbours in the enum's order (down, up, north, south, west, east);
            // Minecraft reshapes them west, east, north, south, down, up, and also runs the
            // indirect shape updates of the old and new states.
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
                if (updated != neighbor) {
                    // Sets the reshaped neighbour even when it became air; Minecraft instead
                    // destroys such a neighbour, dropping its items unless the suppress-drops flag
                    // is given.
                    setBlock(neighborPos, updated, neighbourFlags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        BlockState air = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, air, Block.UPDATE_ALL | (movedByPiston ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (drop && this instanceof ServerLevel server) {
            BlockEntity blockEntity = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            for (net.minecraft.world.item.ItemStack stack : Block.getDrops(state, server, pos, blockEntity, breaker,
                    net.minecraft.world.item.ItemStack.EMPTY)) {
                // Only pops the drops; Minecraft also runs the state's spawnAfterBreak, which
                // gives experience from ores, and sends the break particles and a destroy game
                // event.
                Block.popResource(this, pos, stack);
            }
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    /**
     * Does nothing here; in Minecraft the server level sends the block change to the clients
     * watching that chunk.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void setBlocksDirty(BlockPos pos, BlockState oldState, BlockState newState) {
    }

    /** Tells each of the six neighbours that the block at pos changed. */
    public void updateNeighborsAt(BlockPos pos, Block changed) {
        for (Direction direction : Direction.values()) {
            neighborChanged(pos.relative(direction), changed, pos);
        }
    }

    public void neighborChanged(BlockPos pos, Block changed, BlockPos from) {
        if (!isClientSide && isLoaded(pos)) {
            getBlockState(pos).handleNeighborChanged(this, pos, changed, from, false);
        }
    }

    /** Tells the horizontal neighbours (and the block beyond a conductor) that an output signal changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block changed) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            if (!isLoaded(next)) {
                continue;
            }
            neighborChanged(next, changed, pos);
            if (getBlockState(next).isRedstoneConductor(this, next)) {
                neighborChanged(next.relative(direction), changed, pos);
            }
        }
    }

    // Redstone.

    public int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        if (state.isRedstoneConductor(this, pos)) {
            return Math.max(signal, getDirectSignalTo(pos));
        }
        return signal;
    }

    private int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            BlockPos from = pos.relative(direction);
            best = Math.max(best, getBlockState(from).getDirectSignal(this, from, direction));
        }
        return best;
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    // Block entities.

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunkAt(pos).getBlockEntity(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (!isOutsideBuildHeight(pos)) {
            blockEntity.setLevel(this);
            getChunkAt(pos).setBlockEntity(blockEntity);
            freshBlockEntities.add(blockEntity);
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        if (!isOutsideBuildHeight(pos)) {
            getChunkAt(pos).removeBlockEntity(pos);
        }
    }

    // Ticks.

    /** Fluids do not flow in the plain level, so their ticks are dropped. */
    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Queues duplicates and has no priority, unlike Minecraft, which ignores a tick already
        // pending for the same block at the same position and orders ticks due together by
        // priority.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay, scheduledCount++));
    }

    /**
     * One game tick: the clock moves on, due block ticks run (server levels), then every block
     * entity ticker, then every entity; removed entities leave.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (this instanceof ServerLevel server) {
            while (!scheduledTicks.isEmpty() && scheduledTicks.peek().time <= gameTime) {
                ScheduledTick due = scheduledTicks.poll();
                BlockState state = getBlockState(due.pos);
                if (state.is(due.block)) {
                    state.tick(server, due.pos, random);
                }
            }
        }
        // Block entities tick before entities here; Minecraft's server level ticks entities first
        // and block entities after them, and there hasTimeLeft bounds the chunk work, while this
        // stub ignores it.
        tickBlockEntities();
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (present(entity)) {
                entity.tick();
            }
        }
        entities.values().removeIf(entity -> {
            if (!present(entity)) {
                entitiesByUuid.remove(entity.getUUID());
                return true;
            }
            return false;
        });
    }

    protected void tickBlockEntities() {
        List<BlockEntity> fresh = new ArrayList<>(freshBlockEntities);
        freshBlockEntities.clear();
        for (BlockEntity blockEntity : fresh) {
            if (!blockEntity.isRemoved()) {
                blockEntity.onLoad();
            }
        }
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : chunks.values()) {
            all.addAll(chunk.getBlockEntities().values());
        }
        for (BlockEntity blockEntity : all) {
            if (!blockEntity.isRemoved()) {
                tickBlockEntity(blockEntity);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T blockEntity) {
        BlockState state = getBlockState(blockEntity.getBlockPos());
        if (state.getBlock() instanceof EntityBlock entityBlock && blockEntity.getType().isValid(state)) {
            BlockEntityTicker<T> ticker = entityBlock.getTicker(this,
                    state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) blockEntity.getType());
            if (ticker != null) {
                getChunkAt(blockEntity.getBlockPos()).new BoundTickingBlockEntity<>(blockEntity, ticker).tick();
            }
        }
    }

    // Entities.

    /** Adds the entity unless a listener of its join event cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entity.setLevel(this);
        // A second entity with the same UUID replaces the first in the UUID map; Minecraft's
        // server level refuses to add an entity whose UUID is already present.
        entities.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        return true;
    }

    /** Whether the entity is still in this level: not removed and not gone to another level. */
    private boolean present(Entity entity) {
        return !entity.isRemoved() && entity.level() == this;
    }

    public @Nullable Entity getEntity(int id) {
        Entity entity = entities.get(id);
        return entity != null && present(entity) ? entity : null;
    }

    public @Nullable Entity getEntity(UUID id) {
        Entity entity = entitiesByUuid.get(id);
        return entity != null && present(entity) ? entity : null;
    }

    public Iterable<Entity> getAllEntities() {
        return entities.values().stream().filter(this::present).toList();
    }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity instanceof Player player && present(player)) {
                players.add(player);
            }
        }
        return players;
    }

    public List<Player> getPlayers(Predicate<? super Player> filter) {
        List<Player> out = new ArrayList<>();
        for (Player player : players()) {
            if (filter.test(player)) {
                out.add(player);
            }
        }
        return out;
    }

    public @Nullable Player getPlayerByUUID(UUID id) {
        return getEntity(id) instanceof Player player ? player : null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB area, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (entity != except && present(entity) && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
                out.add(entity);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && present(entity) && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) {
                    out.add(typed);
                }
            }
        }
        return out;
    }

    /** The collision shapes of the blocks touching the box, in level coordinates. */
    public Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB area) {
        List<VoxelShape> shapes = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(area.minX, area.minY, area.minZ),
                BlockPos.containing(area.maxX, area.maxY, area.maxZ))) {
            VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
            if (!shape.isEmpty()) {
                VoxelShape moved = shape.move(pos.getX(), pos.getY(), pos.getZ());
                if (moved.bounds().intersects(area)) {
                    shapes.add(moved);
                }
            }
        }
        return shapes;
    }

    // Sounds, particles and events: there is no client to show them (the server's and client's levels play sounds).

    /** A sound at the block's centre. */
    @Override
    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    /** A local sound at the block's centre. */
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(@Nullable Player player, int type, BlockPos pos, int data) {
    }

    /**
     * Reaches no listener; in Minecraft game events go to vibration listeners such as sculk
     * sensors.
     */
    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, BlockPos pos) {
    }

    public void gameEvent(@Nullable Entity entity, Holder<GameEvent> event, Vec3 pos) {
    }

    /** An explosion of the given power; listeners hear of it, and it breaks nothing unless the interaction says so. */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        if (!isClientSide) {
            // Posts Detonate before the blast and posts no cancellable Start event; NeoForge posts
            // Start first and Detonate from inside the explosion once its affected blocks and
            // entities are known.
            NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion));
        }
        // With NONE nothing happens here; Minecraft's NONE keeps blocks intact but still runs the
        // explosion, which hurts and pushes entities.
        if (interaction != ExplosionInteraction.NONE && !isClientSide) {
            explosion.explode();
        }
        return explosion;
    }

    private record ScheduledTick(BlockPos pos, Block block, long time, long order) implements Comparable<ScheduledTick> {
        @Override
        public int compareTo(ScheduledTick other) {
            int byTime = Long.compare(time, other.time);
            return byTime != 0 ? byTime : Long.compare(order, other.order);
        }
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
