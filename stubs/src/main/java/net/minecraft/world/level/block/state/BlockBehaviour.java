// Stand-in for Minecraft: net.minecraft.world.level.block.state.BlockBehaviour.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;

/** The overridable behaviour of a block; BlockState forwards to it. */
public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;
    protected final float explosionResistance;
    protected final SoundType soundType;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
        this.explosionResistance = properties.explosionResistance;
        this.soundType = properties.soundType;
    }

    protected abstract MapCodec<? extends Block> codec();

    public Properties properties() {
        return properties;
    }

    protected abstract Block asBlock();

    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Drops the block entity when the block itself changes. */
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.hasBlockEntity() && !state.is(newState.getBlock())) {
            level.removeBlockEntity(pos);
        }
    }

    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
    }

    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        return state;
    }

    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return state.isAir() ? Shapes.empty() : Shapes.block();
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return hasCollision ? state.getShape(level, pos, context) : Shapes.empty();
    }

    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return state.getShape(level, pos);
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state;
    }

    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state;
    }

    /**
     * The computation type is ignored and only the collision flag decides; the game's version
     * answers per type, testing for a full collision block on land and in air and for water on
     * water paths.
     */
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return !hasCollision;
    }

    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return state.isCollisionShapeFullBlock(level, pos) ? 0.2F : 1.0F;
    }

    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return !state.isCollisionShapeFullBlock(level, pos) && state.getFluidState().isEmpty();
    }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        return state.canBeReplaced() && (context.getItemInHand().isEmpty() || !context.getItemInHand().is(asBlock().asItem()));
    }

    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos) {
        return 0;
    }

    /** Progress a player makes per tick breaking this block: hardness scaled by tool and harvestability. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness == -1.0F) {
            return 0.0F;
        }
        int divisor = state.canHarvestBlock(level, pos, player) ? 30 : 100;
        return player.getDestroySpeed(state) / hardness / divisor;
    }

    /** Without a loot table, a block drops its own item. */
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = new ArrayList<>();
        // No loot table is rolled and params is never read, so every block not marked noLootTable
        // drops exactly its own item here; the game rolls the block's loot table with these params
        // and gives an empty list for a block marked noLootTable.
        if (!properties.noLootTable && !state.isAir()) {
            ItemStack stack = new ItemStack(state.getBlock().asItem());
            if (!stack.isEmpty()) {
                drops.add(stack);
            }
        }
        return drops;
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean test(BlockState state, BlockGetter level, BlockPos pos);
    }

    @FunctionalInterface
    public interface StateArgumentPredicate<A> {
        boolean test(BlockState state, BlockGetter level, BlockPos pos, A argument);
    }

    /** Block settings, built by chained calls. */
    public static class Properties {
        Function<BlockState, MapColor> mapColor = state -> MapColor.NONE;
        boolean hasCollision = true;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        float explosionResistance;
        float destroyTime;
        boolean requiresCorrectToolForDrops;
        boolean canOcclude = true;
        boolean forceSolidOff;
        boolean replaceable;
        boolean liquid;
        boolean noLootTable;
        PushReaction pushReaction = PushReaction.NORMAL;
        /**
         * Every spawn is allowed by default in this stub; the game's default needs a sturdy top
         * face and a light emission below 14.
         */
        StateArgumentPredicate<EntityType<?>> isValidSpawn = (state, level, pos, type) -> true;
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.isCollisionShapeFullBlock(level, pos);
        StatePredicate isSuffocating = (state, level, pos) -> state.blocksMotion() && state.isCollisionShapeFullBlock(level, pos);
        StatePredicate isViewBlocking = (state, level, pos) -> state.blocksMotion() && state.isCollisionShapeFullBlock(level, pos);

        private Properties() {
        }

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = state -> color;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties sound(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties requiresCorrectToolForDrops() {
            this.requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties noOcclusion() {
            this.canOcclude = false;
            return this;
        }

        public Properties forceSolidOff() {
            this.forceSolidOff = true;
            return this;
        }

        public Properties lightLevel(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties isValidSpawn(StateArgumentPredicate<EntityType<?>> predicate) {
            this.isValidSpawn = predicate;
            return this;
        }

        public Properties isRedstoneConductor(StatePredicate predicate) {
            this.isRedstoneConductor = predicate;
            return this;
        }

        public Properties isSuffocating(StatePredicate predicate) {
            this.isSuffocating = predicate;
            return this;
        }

        public Properties isViewBlocking(StatePredicate predicate) {
            this.isViewBlocking = predicate;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties noCollission() {
            this.hasCollision = false;
            this.canOcclude = false;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public Properties liquid() {
            this.liquid = true;
            return this;
        }

        public Properties noLootTable() {
            this.noLootTable = true;
            return this;
        }
    }

    /** A block with one value for each of its properties; states of a block are made once and shared. */
    public abstract static class BlockStateBase {
        private final Block owner;
        private final Map<Property<?>, Comparable<?>> values;
        private StateDefinition<Block, BlockState> definition;

        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) {
            this.owner = owner;
            this.values = values;
        }

        protected abstract BlockState asState();

        private StateDefinition<Block, BlockState> definition() {
            if (definition == null) {
                definition = owner.getStateDefinition();
            }
            return definition;
        }

        public Block getBlock() {
            return owner;
        }

        public Holder<Block> getBlockHolder() {
            return BuiltInRegistries.BLOCK.wrapAsHolder(owner);
        }

        public boolean is(Block block) {
            return owner == block;
        }

        public boolean is(TagKey<Block> tag) {
            return getBlockHolder().is(tag);
        }

        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        public Map<Property<?>, Comparable<?>> getValues() {
            return values;
        }

        public <T extends Comparable<T>> boolean hasProperty(Property<T> property) {
            return values.containsKey(property);
        }

        public <T extends Comparable<T>> T getValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            if (value == null) {
                throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            }
            return property.getValueClass().cast(value);
        }

        public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
            Comparable<?> value = values.get(property);
            return value == null ? Optional.empty() : Optional.of(property.getValueClass().cast(value));
        }

        public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            }
            if (!property.getPossibleValues().contains(value)) {
                throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            }
            if (values.get(property).equals(value)) {
                return asState();
            }
            Map<Property<?>, Comparable<?>> changed = new java.util.LinkedHashMap<>(values);
            changed.put(property, value);
            return definition().lookup(changed);
        }

        public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
            List<T> possible = new ArrayList<>(property.getPossibleValues());
            int next = (possible.indexOf(getValue(property)) + 1) % possible.size();
            return setValue(property, possible.get(next));
        }

        public boolean isAir() {
            // Only Blocks.AIR counts as air in this stub; the game reads an air flag from the
            // block's properties, so cave air and void air are air there too.
            return owner == net.minecraft.world.level.block.Blocks.AIR;
        }

        public boolean liquid() {
            return owner.properties().liquid;
        }

        public boolean canBeReplaced() {
            return owner.properties().replaceable;
        }

        public boolean canBeReplaced(BlockPlaceContext context) {
            return owner.canBeReplaced(asState(), context);
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public boolean isSolid() {
            Properties p = owner.properties();
            // This stub decides from flags alone; the game caches the value per state and, unless
            // a force flag is set, derives it from the size of the block's collision shape.
            return !p.forceSolidOff && owner.hasCollision && !p.liquid && !p.replaceable;
        }

        /** Whether the block's support shape covers the whole face. */
        public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction direction) {
            return getBlockSupportShape(level, pos).isFaceFull(direction);
        }

        public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) {
            return owner.getFlammability(asState(), level, pos, face) > 0;
        }

        public float getFriction(LevelReader level, BlockPos pos, @Nullable Entity entity) {
            return owner.getFriction(asState(), level, pos, entity);
        }

        public float getEnchantPowerBonus(LevelReader level, BlockPos pos) {
            return owner.getEnchantPowerBonus(asState(), level, pos);
        }

        public boolean addLandingEffects(ServerLevel level, BlockPos pos, BlockState entityState, LivingEntity entity, int count) {
            return owner.addLandingEffects(asState(), level, pos, entityState, entity, count);
        }

        public boolean addRunningEffects(Level level, BlockPos pos, Entity entity) {
            return owner.addRunningEffects(asState(), level, pos, entity);
        }

        public boolean blocksMotion() {
            return owner.hasCollision && !liquid() && !canBeReplaced();
        }

        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        public PushReaction getPistonPushReaction() {
            return owner.properties().pushReaction;
        }

        public MapColor getMapColor(BlockGetter level, BlockPos pos) {
            return owner.properties().mapColor.apply(asState());
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties().destroyTime;
        }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties().requiresCorrectToolForDrops;
        }

        public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
            return owner.getExplosionResistance(asState(), level, pos, explosion);
        }

        public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) {
            return owner.getDestroyProgress(asState(), player, level, pos);
        }

        public boolean canHarvestBlock(BlockGetter level, BlockPos pos, Player player) {
            return owner.canHarvestBlock(asState(), level, pos, player);
        }

        public boolean canEntityDestroy(BlockGetter level, BlockPos pos, Entity entity) {
            return owner.canEntityDestroy(asState(), level, pos, entity);
        }

        public boolean canStickTo(BlockState other) {
            return owner.canStickTo(asState(), other);
        }

        public SoundType getSoundType() {
            return owner.soundType;
        }

        public SoundType getSoundType(LevelReader level, BlockPos pos, Entity entity) {
            return owner.getSoundType(asState(), level, pos, entity);
        }

        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) {
            return getShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getShape(asState(), level, pos, context);
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.empty());
        }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        /** How far the block's model and shape are moved off the grid; no block here has an offset type, so none. */
        public Vec3 getOffset(BlockGetter level, BlockPos pos) {
            return Vec3.ZERO;
        }

        public VoxelShape getBlockSupportShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos);
        }

        private static final BlockGetter EMPTY_GETTER = new BlockGetter() {
            @Override public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) { return null; }
            @Override public BlockState getBlockState(BlockPos pos) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
            @Override public FluidState getFluidState(BlockPos pos) { return Fluids.EMPTY.defaultFluidState(); }
            @Override public int getHeight() { return 0; }
            @Override public int getMinBuildHeight() { return 0; }
        };

        /** Read off an empty world, as the game's per-state cache does, so a shape that reads its neighbours cannot recurse. */
        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
            VoxelShape shape = getCollisionShape(EMPTY_GETTER, BlockPos.ZERO);
            return !shape.isEmpty() && shape.bounds().equals(Shapes.block().bounds()) && shape.toAabbs().size() == 1;
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        public ItemStack getCloneItemStack(net.minecraft.world.phys.HitResult target, LevelReader level, BlockPos pos, Player player) {
            return owner.getCloneItemStack(asState(), target, level, pos, player);
        }

        public void onCaughtFire(Level level, BlockPos pos, Direction face, LivingEntity igniter) {
            owner.onCaughtFire(asState(), level, pos, face, igniter);
        }

        public BlockState rotate(Rotation rotation) {
            return owner.rotate(asState(), rotation);
        }

        public BlockState mirror(Mirror mirror) {
            return owner.mirror(asState(), mirror);
        }

        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        public void onRemove(Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
            owner.onRemove(asState(), level, pos, newState, movedByPiston);
        }

        /** Uses the item in the player's hand on this block. */
        public ItemInteractionResult useItemOn(Level level, Player player, InteractionHand hand, BlockHitResult hit) {
            // The stack is taken from the player's hand here; the game's method receives the stack
            // as its own argument, so a caller there can pass a different one.
            return owner.useItemOn(player.getItemInHand(hand), asState(), level, hit.getBlockPos(), player, hand, hit);
        }

        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, neighborPos, movedByPiston);
        }

        public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos,
                BlockPos neighborPos) {
            return owner.updateShape(asState(), direction, neighborState, level, pos, neighborPos);
        }

        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal(asState());
        }

        public int getAnalogOutputSignal(Level level, BlockPos pos) {
            return owner.getAnalogOutputSignal(asState(), level, pos);
        }

        public boolean isRedstoneConductor(BlockGetter level, BlockPos pos) {
            return owner.properties().isRedstoneConductor.test(asState(), level, pos);
        }

        public int getLightEmission() {
            return owner.properties().lightEmission.applyAsInt(asState());
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(String.valueOf(owner));
            if (!values.isEmpty()) {
                sb.append('[');
                boolean first = true;
                for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                    if (!first) {
                        sb.append(',');
                    }
                    first = false;
                    sb.append(e.getKey().getName()).append('=').append(nameOf(e.getKey(), e.getValue()));
                }
                sb.append(']');
            }
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
            return property.getName((T) value);
        }
    }
}
