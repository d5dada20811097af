/*
 * Defines a copycat coupler knuckle block that faces one horizontal direction. Its outline and
 * collision depend on its facing, its connected flag, its copycat placement and a lock. The lock
 * comes from redstone or from a latched panel signal. A static initialiser builds boxes authored
 * facing north, turns them to each facing with spin and shapeYaw, and bakes collision tables per
 * placement through liftedByPlacement; getShape instead builds the outline on every call. Wrench
 * actions, removal and sub-level moves go to the connection manager and StrandRemap, while
 * material behaviour, placement and appearance go to CopycatBlockLogic.
 */
package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.content.controls.panel.target.PanelSignals;
import com.rallarel.loconautics.foundation.math.TiltedShape;
import com.rallarel.loconautics.foundation.math.VoxelShapes;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelAssemblyListener;
import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Copycat coupler knuckle. While not connected and not locked, its coupling swings open
 * around a pivot; once connected only the docked plate remains as its outline.
 */
public class KnuckleBlock extends HorizontalDirectionalBlock implements IBE<KnuckleBlockEntity>, IWrenchable, BlockSubLevelCollisionShape, BlockSubLevelAssemblyListener {
    /**
     * Set while the knuckle is coupled; getShape then returns just the plate, and onWrenched
     * disconnects instead of cycling the placement.
     */
    public static final BooleanProperty CONNECTED = BooleanProperty.create("connected");
    public static final MapCodec<KnuckleBlock> CODEC = simpleCodec(KnuckleBlock::new);

    /**
     * Back plate 16 pixels wide, 4 to 16 pixels high and 3 deep along the z 13..16 edge of the
     * north-authored box, one shape per horizontal facing; it is raised by the state's placement
     * height wherever it is used.
     */
    private static final Map<Direction, VoxelShape> DOCKED_SHAPES = VoxelShapes.byHorizontalFacing(Block.box(0, 4, 13, 16, 16, 16));

    /**
     * Swing angle in degrees about COUPLING_PIVOT while the knuckle is unlocked and unconnected;
     * getShape uses its negation as the inverse turn.
     */
    private static final double OPEN_COUPLING_YAW = -22.5;
    /**
     * One pixel (1/16 block) by which both pins rise in the open shape.
     */
    private static final double OPEN_PIN_LIFT = 0.0625;
    /**
     * Block centre in XZ, used to turn the north-authored boxes and the pivot to each facing; spin
     * ignores its y.
     */
    private static final Vec3 CENTER = new Vec3(0.5, 0.0, 0.5);

    /**
     * Pixel coordinates authored for a north-facing knuckle; the static block turns them to the
     * other facings.
     */
    private static final Vec3 COUPLING_PIVOT_NORTH = new Vec3(13.5 / 16, 0.0, 3.5 / 16);
    private static final AABB COUPLING_UPPER_NORTH = aabb(7.0, 7.0, 7.1, 12.0, 13.0, 9.1);
    private static final AABB COUPLING_LOWER_NORTH = aabb(4.5, 6.0, 0.0, 13.5, 14.0, 3.0);
    private static final AABB PIN_UPPER_NORTH = aabb(7.2, 10.2, 7.2, 8.8, 15.8, 8.8);
    private static final AABB PIN_LOWER_NORTH = aabb(7.2, 3.7, 7.2, 8.8, 9.3, 8.8);

    /**
     * Height of the CENTER placement; the coupler is always placed at this height, whatever
     * placement the plate uses.
     */
    private static final double COUPLER_LIFT = CopycatPlacement.CENTER.blocks();
    /**
     * Body plus coupling and pins at rest, per facing, before any lift.
     */
    private static final Map<Direction, VoxelShape> CLOSED_COUPLER;
    /**
     * Body with raised pins but no coupling, since the coupling is added separately in its swung
     * position.
     */
    private static final Map<Direction, VoxelShape> OPEN_COUPLER;
    /**
     * The two coupling boxes turned to each facing but not yet swung; getShape lifts them and the
     * static block encloses them for collision.
     */
    private static final Map<Direction, List<AABB>> OPEN_COUPLING;
    private static final Map<Direction, Vec3> COUPLING_PIVOT;

    /**
     * Collision shapes, one per placement and facing, baked once. The open table includes
     * the bounds of the swung coupling, the closed table the coupling at rest.
     */
    private static final Map<CopycatPlacement, Map<Direction, VoxelShape>> CLOSED_COLLISION;
    private static final Map<CopycatPlacement, Map<Direction, VoxelShape>> OPEN_COLLISION;

    static {
        // Body boxes shared by the closed and open couplers.
        VoxelShape body = Shapes.empty();
        body = Shapes.or(body, Block.box(6, 7.5, 10, 10, 12.5, 16));
        body = Shapes.or(body, Block.box(4, 5.5, 10, 12, 7.5, 16));
        body = Shapes.or(body, Block.box(4, 12.5, 10, 12, 14.5, 16));
        body = Shapes.or(body, Block.box(0.75736, 5.05, 4.09314, 5.70711, 14.95, 9.04289));
        body = Shapes.or(body, Block.box(0.757359, 6.025, 5.12468, 3.21197, 13.975, 9.20288));

        body = Shapes.or(body, Block.box(4.0, 5.0, 6.0, 12.0, 15.0, 10.0));
        body = Shapes.or(body, Block.box(2.0, 6.0, 7.0, 14.0, 14.0, 9.975));
        body = Shapes.or(body, Block.box(12.0, 5.0, 2.0, 15.0, 15.0, 9.0));

        VoxelShape closed = Shapes.or(body,
                Shapes.create(COUPLING_UPPER_NORTH),
                Shapes.create(COUPLING_LOWER_NORTH),
                Shapes.create(PIN_UPPER_NORTH),
                Shapes.create(PIN_LOWER_NORTH));
        // The coupling is left out here because getShape and the open collision table add it
        // swung.
        VoxelShape open = Shapes.or(body,
                Shapes.create(PIN_UPPER_NORTH.move(0, OPEN_PIN_LIFT, 0)),
                Shapes.create(PIN_LOWER_NORTH.move(0, OPEN_PIN_LIFT, 0)));
        CLOSED_COUPLER = VoxelShapes.byHorizontalFacing(closed);
        OPEN_COUPLER = VoxelShapes.byHorizontalFacing(open);

        EnumMap<Direction, List<AABB>> coupling = new EnumMap<>(Direction.class);
        EnumMap<Direction, Vec3> pivots = new EnumMap<>(Direction.class);
        // Each facing uses a quarter-turn yaw, the only kind of angle for which spin(AABB)
        // encloses its box exactly.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            double yaw = shapeYaw(facing);
            coupling.put(facing, List.of(
                    spin(COUPLING_UPPER_NORTH, CENTER, yaw),
                    spin(COUPLING_LOWER_NORTH, CENTER, yaw)));
            pivots.put(facing, spin(COUPLING_PIVOT_NORTH, CENTER, yaw));
        }
        // Map.copyOf leaves the tables unmodifiable.
        OPEN_COUPLING = Map.copyOf(coupling);
        COUPLING_PIVOT = Map.copyOf(pivots);

        // A VoxelShape is built from axis-aligned boxes, so each swung coupling box is replaced by
        // its enclosure from swungBounds, making open collision somewhat larger than the outline.
        Map<Direction, VoxelShape> openSolid = new EnumMap<>(Direction.class);
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            VoxelShape solid = OPEN_COUPLER.get(facing);
            for (AABB box : OPEN_COUPLING.get(facing))
                solid = Shapes.or(solid, Shapes.create(swungBounds(box, COUPLING_PIVOT.get(facing), OPEN_COUPLING_YAW)));
            openSolid.put(facing, solid);
        }
        // Both tables are indexed by placement, then facing; getCollisionShape only looks them up.
        CLOSED_COLLISION = liftedByPlacement(CLOSED_COUPLER);
        OPEN_COLLISION = liftedByPlacement(openSolid);
    }

    /**
     * Combines the docked plate at each placement's height with the coupler lifted to the
     * centre placement, clipped to the block's own cube.
     */
    private static Map<CopycatPlacement, Map<Direction, VoxelShape>> liftedByPlacement(Map<Direction, VoxelShape> coupler) {
        EnumMap<CopycatPlacement, Map<Direction, VoxelShape>> byPlacement = new EnumMap<>(CopycatPlacement.class);
        for (CopycatPlacement placement : CopycatPlacement.values()) {
            EnumMap<Direction, VoxelShape> byFacing = new EnumMap<>(Direction.class);
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape whole = Shapes.or(DOCKED_SHAPES.get(facing).move(0, placement.blocks(), 0),
                        coupler.get(facing).move(0, COUPLER_LIFT, 0));
                // AND with the unit cube trims anything lifted above the block, and optimize
                // merges the boxes once here instead of on every lookup.
                byFacing.put(facing, Shapes.join(whole, Shapes.block(), BooleanOp.AND).optimize());
            }
            byPlacement.put(placement, byFacing);
        }
        return byPlacement;
    }

    /**
     * Axis-aligned box covering a box swung around the pivot: the horizontal corners are
     * rotated and enclosed, the vertical extent is kept.
     */
    private static AABB swungBounds(AABB box, Vec3 pivot, double degrees) {
        // Starting at the opposite extremes lets the first corner set all four bounds.
        double minX = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        // Only the bottom four corners are turned: spin keeps y, so the top corners would give the
        // same x and z.
        for (Vec3 corner : new Vec3[] {
                new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.minY, box.minZ),
                new Vec3(box.minX, box.minY, box.maxZ), new Vec3(box.maxX, box.minY, box.maxZ)}) {
            Vec3 turned = spin(corner, pivot, degrees);
            minX = Math.min(minX, turned.x); maxX = Math.max(maxX, turned.x);
            minZ = Math.min(minZ, turned.z); maxZ = Math.max(maxZ, turned.z);
        }
        // For a box w wide and d deep the enclosure is w·cos22.5°+d·sin22.5° wide; for the north
        // lower coupling, 9 by 3 pixels, that is about 9·0.924+3·0.383 ≈ 9.46 pixels in x and
        // 9·0.383+3·0.924 ≈ 6.22 in z.
        return new AABB(minX, box.minY, minZ, maxX, box.maxY, maxZ);
    }

    /**
     * Converts pixels (16 per block) to block units, so 13.5 becomes 0.84375.
     */
    private static AABB aabb(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new AABB(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    /**
     * Yaw that turns a north-authored shape to the facing under spin's convention: at 270° (east)
     * the north edge centre (x 0.5, z 0) maps to the east edge centre (x 1.0, z 0.5). Vertical
     * facings fall back to 0.
     */
    private static double shapeYaw(Direction facing) {
        return switch (facing) {
            case NORTH -> 0.0;
            case EAST -> 270.0;
            case SOUTH -> 180.0;
            case WEST -> 90.0;
            default -> 0.0;
        };
    }

    /**
     * Rotates about the pivot in the XZ plane and keeps the point's own y. At 90°, the point (x 1,
     * z 0.5) about (0.5, 0.5) has dx 0.5 and dz 0, so it maps to x 0.5, z 0.5 - 0.5 = 0.
     */
    private static Vec3 spin(Vec3 point, Vec3 pivot, double degrees) {
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double dx = point.x - pivot.x;
        double dz = point.z - pivot.z;
        return new Vec3(pivot.x + dx * cos + dz * sin, point.y, pivot.z - dx * sin + dz * cos);
    }

    /**
     * Turns only the min and max corners and re-sorts them, which encloses the box exactly for
     * multiples of 90°; the static block passes only those, and swungBounds handles the open
     * angle.
     */
    private static AABB spin(AABB box, Vec3 pivot, double degrees) {
        Vec3 min = spin(new Vec3(box.minX, box.minY, box.minZ), pivot, degrees);
        Vec3 max = spin(new Vec3(box.maxX, box.maxY, box.maxZ), pivot, degrees);
        return new AABB(Math.min(min.x, max.x), min.y, Math.min(min.z, max.z),
                Math.max(min.x, max.x), max.y, Math.max(min.z, max.z));
    }

    /**
     * Locked: the block entity's latched panel signal, or neighbour redstone at the
     * position behind the block.
     */
    public static boolean redstoneLocked(BlockGetter level, BlockPos pos, Direction facing) {
        // The panel latch is checked first and needs no Level, so it works for any BlockGetter.
        if (level.getBlockEntity(pos) instanceof KnuckleBlockEntity be && be.isPanelLocked())
            return true;
        // Only a full Level can report redstone; hasNeighborSignal tests whether the block behind
        // is powered by any of its own neighbours.
        return level instanceof Level actual && actual.hasNeighborSignal(pos.relative(facing.getOpposite()));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        super.neighborChanged(state, level, pos, block, fromPos, movedByPiston);
        // Server only: each neighbour update re-reads the panel signal and latches it in the block
        // entity for redstoneLocked; any value above zero locks.
        if (level instanceof ServerLevel server && level.getBlockEntity(pos) instanceof KnuckleBlockEntity be)
            be.setPanelLocked(PanelSignals.at(server, pos) > 0);
    }

    public KnuckleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // getStateForPlacement overrides facing and placement but leaves CONNECTED false.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(CONNECTED, false)
                .setValue(CopycatPlacement.PLACEMENT, CopycatPlacement.TOP));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Built on each call instead of baked because the open outline hands TiltedShape the
        // coupling boxes and turning functions. Connected takes precedence over locked, and locked
        // over open.
        Direction facing = state.getValue(FACING);
        VoxelShape plate = DOCKED_SHAPES.get(facing).move(0.0, state.getValue(CopycatPlacement.PLACEMENT).blocks(), 0.0);
        if (state.getValue(CONNECTED))
            return plate;
        if (redstoneLocked(level, pos, facing))
            return Shapes.or(plate, CLOSED_COUPLER.get(facing).move(0, COUPLER_LIFT, 0));
        // The pivot is not lifted along with the boxes: spin keeps y, so only its x and z matter.
        Vec3 pivot = COUPLING_PIVOT.get(facing);
        List<AABB> swung = new ArrayList<>(2);
        for (AABB box : OPEN_COUPLING.get(facing))
            swung.add(box.move(0, COUPLER_LIFT, 0));
        // The two functions turn by -22.5° and +22.5° about the same pivot, so each undoes the
        // other.
        return TiltedShape.of(Shapes.or(plate, OPEN_COUPLER.get(facing).move(0, COUPLER_LIFT, 0)),
                swung,
                point -> spin(point, pivot, OPEN_COUPLING_YAW),
                point -> spin(point, pivot, -OPEN_COUPLING_YAW));
    }

    /** Baked table lookup. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Connected and locked share the closed table, so a connected knuckle's collision still
        // includes the coupler at rest while its outline is just the plate.
        Direction facing = state.getValue(FACING);
        CopycatPlacement placement = state.getValue(CopycatPlacement.PLACEMENT);
        if (state.getValue(CONNECTED) || redstoneLocked(level, pos, facing))
            return CLOSED_COLLISION.get(placement).get(facing);
        return OPEN_COLLISION.get(placement).get(facing);
    }

    /** Always a full block on sub-levels. */
    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        // Ignores state and position, so connection, lock and placement make no difference on
        // sub-levels.
        return Shapes.block();
    }

    /**
     * Reports every path type as unpathfindable, so mobs plan around the knuckle.
     */
    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) { return false; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The three properties vary independently, so each shape table needs an entry for every
        // placement and facing.
        builder.add(FACING, CONNECTED, CopycatPlacement.PLACEMENT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState()
                .setValue(FACING, ShiftPlacement.facing(context))
                .setValue(CopycatPlacement.PLACEMENT, CopycatPlacement.aimedAt(context));
    }

    /** Survives only with support behind it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return CopycatBlockLogic.hasSupportBehind(level, pos, state.getValue(FACING));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the neighbour behind triggers the survival check; returning air
        // removes the knuckle, which then runs onRemove.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The clicked face is passed on so the copycat logic sees which side was hit.
        return CopycatBlockLogic.useItemOn(stack, level, pos, player, hit.getDirection());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        CopycatBlockLogic.placedBy(level, pos, placer);
    }

    /**
     * Connected: disconnects the link. Rotate-locked on the server: does nothing.
     * Otherwise cycles the placement.
     */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        if (state.getValue(CONNECTED)) {
            // The link is broken on the server only; sidedSuccess gives SUCCESS on the client and
            // CONSUME on the server.
            if (!level.isClientSide())
                KnuckleConnectionManager.disconnect(level, context.getClickedPos());
            return InteractionResult.sidedSuccess(level.isClientSide());
        }
        // The rotate lock is read from the block entity on the server only, where SUCCESS is
        // returned without cycling the placement.
        if (!level.isClientSide()
                && level.getBlockEntity(context.getClickedPos()) instanceof KnuckleBlockEntity be
                && be.isRotateLocked())
            return InteractionResult.SUCCESS;
        return CopycatBlockLogic.cyclePlacement(state, level, context.getClickedPos());
    }

    /** Consumed material is reclaimed first; otherwise the knuckle is disconnected and picked up as usual. */
    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        InteractionResult reclaimed = CopycatBlockLogic.reclaim(state, level, pos, context.getPlayer());
        // Any result other than PASS ends the action here, before any disconnect or pickup.
        if (reclaimed != InteractionResult.PASS)
            return reclaimed;
        // The link is dropped before the default pickup removes the block.
        if (state.getValue(CONNECTED))
            KnuckleConnectionManager.disconnect(level, pos);
        return IWrenchable.super.onSneakWrenched(state, context);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Skipped when only the state changes, such as CONNECTED flipping or a placement cycle, so
        // state updates do not sever the link.
        if (!state.is(newState.getBlock())) {
            KnuckleConnectionManager.sever(level, pos);
            // Piston moves keep the consumed material in place.
            if (!movedByPiston)
                CopycatBlockLogic.popConsumed(level, pos);
        }
        // Super runs last; vanilla removes the block entity there, so it is still present during
        // the calls above.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockState newState, BlockPos oldPos, BlockPos newPos) {
        // Called when the block is carried to another position or level during sub-level assembly;
        // the strands tied to the old position are remapped to the new one.
        StrandRemap.afterMove(originLevel, resultingLevel, oldPos, newPos);
    }

    @Override
    public Class<KnuckleBlockEntity> getBlockEntityClass() { return KnuckleBlockEntity.class; }

    @Override
    public BlockEntityType<? extends KnuckleBlockEntity> getBlockEntityType() { return LoconauticsRegistries.KNUCKLE_BE.get(); }

    @Override
    public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side, @Nullable BlockState queryState, @Nullable BlockPos queryPos) {
        // Appearance is resolved by the copycat logic from the stored material and the querying
        // position.
        return CopycatBlockLogic.appearance(state, level, pos, queryPos);
    }

    // Material properties are delegated to the copied material.

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).getSoundType();
    }

    @Override
    public float getFriction(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).getFriction(level, pos, entity);
    }

    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        return CopycatBlockLogic.materialAt(level, pos).canHarvestBlock(level, pos, player);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return CopycatBlockLogic.materialAt(level, pos).getExplosionResistance(level, pos, explosion);
    }

    @Override
    public float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return CopycatBlockLogic.materialAt(level, pos).getDestroyProgress(player, level, pos);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).canEntityDestroy(level, pos, entity);
    }

    @Override
    public float getEnchantPowerBonus(BlockState state, LevelReader level, BlockPos pos) {
        return CopycatBlockLogic.materialAt(level, pos).getEnchantPowerBonus(level, pos);
    }

    @Override
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState sameState, LivingEntity entity, int particles) {
        return CopycatBlockLogic.materialAt(level, pos).addLandingEffects(level, pos, sameState, entity, particles);
    }

    @Override
    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).addRunningEffects(level, pos, entity);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        BlockState material = CopycatBlockLogic.materialAt(level, pos);
        // The material's own state is passed to its block, so the fall follows the copied
        // material's behaviour.
        material.getBlock().fallOn(level, material, pos, entity, distance);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // A plain knuckle stack is handed to the copycat logic, together with the hit target, to
        // build the picked item.
        return CopycatBlockLogic.cloneStack(new ItemStack(this), target, level, pos, player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Consumed material is cleared for creative players before super handles the break.
        CopycatBlockLogic.clearConsumedInCreative(level, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }

}
