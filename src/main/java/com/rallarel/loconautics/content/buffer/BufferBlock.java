/*
 * A dyeable, wrench-adjustable buffer block that disguises itself as a stored copycat material. A
 * static initializer precomputes every shape for each size, placement and horizontal facing. The
 * outline uses a head rolled 45 degrees through TiltedShape. The collision shape is the body plus
 * the axis-aligned bounds of that rolled head, clipped to the block cell. The Sable sub-level
 * collider is the plate alone. Placement, survival, wrenching and removal route through
 * CopycatBlockLogic. Sound, friction, hardness, explosion resistance and similar properties are
 * all read from the disguise material returned by materialAt.
 */
package com.rallarel.loconautics.content.buffer;

import com.rallarel.loconautics.common.DyedBlock;
import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.common.copycat.CopycatBlockLogic;
import com.rallarel.loconautics.common.copycat.CopycatPlacement;
import com.rallarel.loconautics.foundation.math.TiltedShape;
import com.rallarel.loconautics.foundation.math.VoxelShapes;
import com.mojang.serialization.MapCodec;
import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.foundation.block.IBE;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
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
import net.minecraft.world.level.block.state.properties.Property;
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

public class BufferBlock extends HorizontalDirectionalBlock
        implements IBE<BufferBlockEntity>, DyedBlock, IWrenchable, BlockSubLevelCollisionShape {

    /**
     * Roll angle in degrees for the head. The pivot height 0.625 (10 px) is the vertical centre of
     * the head box, which spans y 6..14 px, before the placement offset is added.
     */
    private static final double HEAD_ROLL = 45;
    private static final double HEAD_CENTER_Y = 0.625;
    // shapes[tamanho][placement][face], com a cabeca inclinada
    private static final Map<BufferSize, Map<CopycatPlacement, Map<Direction, VoxelShape>>> SHAPES = new EnumMap<>(BufferSize.class);
    // colisao: corpo mais a caixa envolvente da cabeca, cortada no cubo
    private static final Map<BufferSize, Map<CopycatPlacement, Map<Direction, VoxelShape>>> COLLISION = new EnumMap<>(BufferSize.class);
    // so a placa, para a colisao de sub-level do Sable
    private static final Map<CopycatPlacement, Map<Direction, VoxelShape>> BODY_COLLIDER = new EnumMap<>(CopycatPlacement.class);

    static {
        // The plate does not depend on size, so this collider is keyed only by placement and
        // facing.
        for (CopycatPlacement placement : CopycatPlacement.values()) {
            // placa cortada no cubo
            Map<Direction, VoxelShape> plates = VoxelShapes.byHorizontalFacing(plate(placement));
            Map<Direction, VoxelShape> clipped = new EnumMap<>(Direction.class);
            for (Direction facing : Direction.Plane.HORIZONTAL)
                clipped.put(facing, Shapes.join(plates.get(facing), Shapes.block(), BooleanOp.AND).optimize());
            BODY_COLLIDER.put(placement, clipped);
        }

        for (BufferSize size : BufferSize.values()) {
            Map<CopycatPlacement, Map<Direction, VoxelShape>> shapes = new EnumMap<>(CopycatPlacement.class);
            Map<CopycatPlacement, Map<Direction, VoxelShape>> collision = new EnumMap<>(CopycatPlacement.class);

            for (CopycatPlacement placement : CopycatPlacement.values()) {
                Map<Direction, VoxelShape> body = VoxelShapes.byHorizontalFacing(body(size, placement));
                Map<Direction, VoxelShape> head = VoxelShapes.byHorizontalFacing(head(size, placement));

                // Outline and collision are built separately because a rolled box can't be stored
                // exactly as an axis-aligned voxel shape. Collision therefore uses a bounding box
                // of the head instead.
                Map<Direction, VoxelShape> tilted = new EnumMap<>(Direction.class);
                Map<Direction, VoxelShape> clipped = new EnumMap<>(Direction.class);
                for (Direction facing : Direction.Plane.HORIZONTAL) {
                    // TiltedShape gets the roll in both directions, +45 and -45 degrees, as a
                    // forward map and its inverse.
                    tilted.put(facing, tiltedHead(body.get(facing), head.get(facing), facing, placement));
                    clipped.put(facing, Shapes.join(
                            Shapes.or(body.get(facing), diamondBounds(head.get(facing), facing, placement)),
                            Shapes.block(), BooleanOp.AND).optimize());
                }
                shapes.put(placement, tilted);
                collision.put(placement, clipped);
            }

            SHAPES.put(size, shapes);
            COLLISION.put(size, collision);
        }
    }

    private static VoxelShape plate(CopycatPlacement placement) {
        // Full width, 12 px tall (y 4..16), and 3 px deep at the back (z 13..16) in the base
        // orientation, before the facing maps rotate it.
        return Block.box(0, 4, 13, 16, 16, 16).move(0, placement.blocks(), 0);
    }

    // placa mais as duas luvas do amortecedor
    private static VoxelShape body(BufferSize size, CopycatPlacement placement) {
        // The sleeve (6x6 px) and the rod (4x4 px) both reach back to z 16 and extend toward low z
        // by their size-dependent pixel counts. With extensionPixels 4, the rod spans z 6..16.
        int out = size.extensionPixels();
        int sleeveOut = size.sleeveOutPixels();
        return Shapes.or(plate(placement),
                Block.box(5, 7, 10 - sleeveOut, 11, 13, 16).move(0, placement.blocks(), 0),
                Block.box(6, 8, 10 - out, 10, 12, 16).move(0, placement.blocks(), 0));
    }

    private static VoxelShape head(BufferSize size, CopycatPlacement placement) {
        int out = size.extensionPixels();
        // An 8x8 px, 2 px thick plate placed just past the rod's end. With out 4, it spans z 4..6
        // and touches the rod, which starts at z 6. Its centre in the face plane is (8, 10) px,
        // which matches the roll pivot.
        return Block.box(4, 6, 8 - out, 12, 14, 10 - out).move(0, placement.blocks(), 0);
    }

    private static VoxelShape tiltedHead(VoxelShape body, VoxelShape head, Direction facing, CopycatPlacement placement) {
        // The pivot moves with the placement offset so that the head rolls about its own centre.
        double centerY = HEAD_CENTER_Y + placement.blocks();

        return TiltedShape.of(body, head.toAabbs(),
                point -> roll(point, facing, centerY, HEAD_ROLL),
                point -> roll(point, facing, centerY, -HEAD_ROLL));
    }

    // caixa alinhada aos eixos que envolve a cabeca girada
    private static VoxelShape diamondBounds(VoxelShape head, Direction facing, CopycatPlacement placement) {
        double centerY = HEAD_CENTER_Y + placement.blocks();
        VoxelShape bounds = Shapes.empty();
        for (AABB box : head.toAabbs()) {
            // Maximums start at -Double.MAX_VALUE rather than Double.MIN_VALUE, because MIN_VALUE
            // is the smallest positive double and would break the first comparison.
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            // A rotated box's bounds are the extremes of its eight rotated corners. For the 8x8 px
            // head at 45 degrees, the half-diagonal is about 5.66 px, so the bounds are about 11.3
            // px square: x 2.34..13.66 and y 4.34..15.66 px with no offset.
            for (Vec3 corner : new Vec3[] {
                    new Vec3(box.minX, box.minY, box.minZ), new Vec3(box.maxX, box.minY, box.minZ),
                    new Vec3(box.minX, box.maxY, box.minZ), new Vec3(box.maxX, box.maxY, box.minZ),
                    new Vec3(box.minX, box.minY, box.maxZ), new Vec3(box.maxX, box.minY, box.maxZ),
                    new Vec3(box.minX, box.maxY, box.maxZ), new Vec3(box.maxX, box.maxY, box.maxZ) }) {
                Vec3 rolled = roll(corner, facing, centerY, HEAD_ROLL);
                minX = Math.min(minX, rolled.x);
                minY = Math.min(minY, rolled.y);
                minZ = Math.min(minZ, rolled.z);
                maxX = Math.max(maxX, rolled.x);
                maxY = Math.max(maxY, rolled.y);
                maxZ = Math.max(maxZ, rolled.z);
            }
            // Takes the union over every box in the head shape, so a head made of several boxes
            // still gets one bound per box.
            bounds = Shapes.or(bounds, Shapes.box(minX, minY, minZ, maxX, maxY, maxZ));
        }
        return bounds;
    }

    // gira o ponto em torno do eixo horizontal da face, centrado em (0.5, centerY)
    private static Vec3 roll(Vec3 point, Direction toward, double centerY, double degrees) {
        // This is a plain 2D rotation in the face plane. Faces on the Z axis turn in XY about
        // (0.5, centerY). Faces on the X axis turn in ZY about (z 0.5, centerY). At 45 degrees, a
        // point at dx 0.5, dy 0 moves to x 0.854, centerY + 0.354. Negating degrees gives the
        // inverse.
        double radians = Math.toRadians(degrees);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);
        double dy = point.y - centerY;

        if (toward.getAxis() == Direction.Axis.Z) {
            // face em Z: gira no plano XY
            double dx = point.x - 0.5;
            return new Vec3(0.5 + dx * cos - dy * sin, centerY + dx * sin + dy * cos, point.z);
        }

        double dz = point.z - 0.5;
        return new Vec3(point.x, centerY + dz * sin + dy * cos, 0.5 + dz * cos - dy * sin);
    }

    /**
     * Each dye colour is its own block instance, looked up by colour in BufferBlocks.BUFFERS.
     */
    private final DyeColor color;

    public BufferBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(BufferSize.SIZE, BufferSize.HALF)
                .setValue(CopycatPlacement.PLACEMENT, CopycatPlacement.TOP));
    }

    @Override
    public DyeColor getColor() {
        return color;
    }

    @Override
    public BlockState paintedState(BlockState state, DyeColor dyed) {
        // Switches to the block of the new colour and copies all three state properties, so
        // repainting keeps the facing, size and placement.
        return BufferBlocks.BUFFERS.get(dyed).get().defaultBlockState()
                .setValue(FACING, state.getValue(FACING))
                .setValue(BufferSize.SIZE, state.getValue(BufferSize.SIZE))
                .setValue(CopycatPlacement.PLACEMENT, state.getValue(CopycatPlacement.PLACEMENT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        // The codec captures this instance's colour, because Properties alone do not carry it.
        return simpleCodec(properties -> new BufferBlock(properties, color));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BufferSize.SIZE, CopycatPlacement.PLACEMENT);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Size is not chosen on placement and keeps the default HALF until the block is wrenched.
        return defaultBlockState()
                .setValue(FACING, ShiftPlacement.facing(context))
                .setValue(CopycatPlacement.PLACEMENT, CopycatPlacement.aimedAt(context));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The three lookups always find an entry, because the static block fills every size, every
        // placement and all four horizontal facings, which are the only values FACING can take.
        return SHAPES.get(state.getValue(BufferSize.SIZE))
                .get(state.getValue(CopycatPlacement.PLACEMENT))
                .get(state.getValue(FACING));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return COLLISION.get(state.getValue(BufferSize.SIZE))
                .get(state.getValue(CopycatPlacement.PLACEMENT))
                .get(state.getValue(FACING));
    }

    @Override
    public VoxelShape getSubLevelCollisionShape(BlockGetter level, BlockState state) {
        // Ignores size and the head entirely, so the sub-level collider is always just the plate.
        return BODY_COLLIDER.get(state.getValue(CopycatPlacement.PLACEMENT)).get(state.getValue(FACING));
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType pathComputationType) {
        return false;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return CopycatBlockLogic.hasSupportBehind(level, pos, state.getValue(FACING));
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only an update from the neighbour opposite FACING triggers the survival check. If that
        // check fails, the block turns to air, and onRemove then drops its consumed material
        // because air is not a BufferBlock.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos))
            return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Painting gets the first chance at the click. Only when it passes does the copycat
        // material handling see the item.
        ItemInteractionResult painted = paint(stack, state, level, pos, player);
        if (painted != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION)
            return painted;

        return CopycatBlockLogic.useItemOn(stack, level, pos, player, hit.getDirection());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        CopycatBlockLogic.placedBy(level, pos, placer);
    }

    // clique normal troca o tamanho; sneak recupera o material do disfarce
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        Level level = context.getLevel();
        // The client reports success without changing anything. The server sets the new state, and
        // UPDATE_ALL sends it to clients.
        if (level.isClientSide())
            return InteractionResult.SUCCESS;

        // Size cycles through next(), and the shape getters read the new size from the precomputed
        // maps.
        level.setBlock(context.getClickedPos(),
                state.setValue(BufferSize.SIZE, state.getValue(BufferSize.SIZE).next()),
                Block.UPDATE_ALL);
        // Passing a null player plays the sound to everyone nearby, including the player who
        // wrenched.
        level.playSound(null, context.getClickedPos(), SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.5F, 1.4F);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult onSneakWrenched(BlockState state, UseOnContext context) {
        InteractionResult reclaimed = CopycatBlockLogic.reclaim(state, context.getLevel(), context.getClickedPos(),
                context.getPlayer());
        // When reclaim returns PASS, the sneak-wrench falls back to the default IWrenchable
        // behaviour.
        return reclaimed != InteractionResult.PASS
                ? reclaimed
                : IWrenchable.super.onSneakWrenched(state, context);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // solta o material consumido quando o bloco deixa de ser um amortecedor
        if (!state.is(newState.getBlock()) && !(newState.getBlock() instanceof BufferBlock) && !movedByPiston)
            CopycatBlockLogic.popConsumed(level, pos);
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public Class<BufferBlockEntity> getBlockEntityClass() {
        return BufferBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BufferBlockEntity> getBlockEntityType() {
        return BufferBlocks.BUFFER_BE.get();
    }

    @Override
    public BlockState getAppearance(BlockState state, BlockAndTintGetter level, BlockPos pos, Direction side,
                                    @Nullable BlockState queryState, @Nullable BlockPos queryPos) {
        return CopycatBlockLogic.appearance(state, level, pos, queryPos);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // This and the overrides below read the material on every call, so changing the disguise
        // changes these properties without a block state update.
        return CopycatBlockLogic.materialAt(level, pos).getSoundType();
    }

    @Override
    public float getFriction(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).getFriction(level, pos, entity);
    }

    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // delega ao material do disfarce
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
    public boolean addLandingEffects(BlockState state, ServerLevel level, BlockPos pos, BlockState sameState,
                                     LivingEntity entity, int particles) {
        return CopycatBlockLogic.materialAt(level, pos).addLandingEffects(level, pos, sameState, entity, particles);
    }

    @Override
    public boolean addRunningEffects(BlockState state, Level level, BlockPos pos, Entity entity) {
        return CopycatBlockLogic.materialAt(level, pos).addRunningEffects(level, pos, entity);
    }

    @Override
    public void fallOn(Level level, BlockState state, BlockPos pos, Entity entity, float distance) {
        // delega ao bloco do disfarce
        BlockState material = CopycatBlockLogic.materialAt(level, pos);
        // The material's state is passed instead of this block's, so the material block's own fall
        // handling runs.
        material.getBlock().fallOn(level, material, pos, entity, distance);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Starts from this block's own item and lets CopycatBlockLogic adjust it based on the
        // target and the player.
        return CopycatBlockLogic.cloneStack(new ItemStack(this), target, level, pos, player);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the super call and before the block is removed, which happens later in the
        // break sequence.
        CopycatBlockLogic.clearConsumedInCreative(level, pos, player);
        return super.playerWillDestroy(level, pos, state, player);
    }
}
