package com.rallarel.loconautics.content.combustion;

import com.rallarel.loconautics.common.DyedBlock;
import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.foundation.math.TiltedShape;
import com.rallarel.loconautics.foundation.math.VoxelShapes;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.fluid.FluidHelper;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * A dyeable small combustion engine with two tilted pistons and an output shaft along its facing.
 * Engines facing the same way join into rows of up to three; {@link #PART} records which end(s)
 * of a row a block sits on. The outline includes the tilted pistons, the collision shape is the
 * body alone.
 */
public class SmallEngineBlock extends HorizontalKineticBlock implements DyedBlock, IBE<SmallEngineBlockEntity> {

    // --- Piston geometry ----------------------------------------------------
    /** Shrink of each piston box along x, in pixels. */
    private static final double PISTON_SHRINK = 0.04;
    /** Roll pivot of the left piston, in block space before yaw. */
    private static final Vec3 LEFT_PIVOT = new Vec3(-1 / 160.0, 227.0 / 320.0, 0.0);
    /** Mirror of {@link #LEFT_PIVOT} for the right piston. */
    private static final Vec3 RIGHT_PIVOT = new Vec3(161.0 / 160.0, 227.0 / 320.0, 0.0);
    /** Piston roll in degrees (the right piston uses the negated angle). */
    private static final float PISTON_TILT = 45f;

    // --- Shapes ----------------------------------------------------------------
    /** Per-part body shapes, used for collision. */
    private static final Map<EnginePart, Map<Direction, VoxelShape>> BODY = new EnumMap<>(EnginePart.class);

    /** Per-part outlines: body plus both tilted pistons. */
    private static final Map<EnginePart, Map<Direction, VoxelShape>> SHAPES = new EnumMap<>(EnginePart.class);

    static {
        // Both maps are filled once here for every part and every horizontal facing, so the shape
        // lookups never compute anything.
        for (EnginePart part : EnginePart.values()) {
            // Feet only on the outer ends of a row.
            boolean hasFront = part == EnginePart.SINGLE || part == EnginePart.FRONT;
            boolean hasBack = part == EnginePart.SINGLE || part == EnginePart.BACK;
            VoxelShape body = Shapes.or(Block.box(3.0, 2.0, 0.0, 13.0, 14.0, 16.0),
                    Block.box(1.0, 0.0, 0.0, 15.0, 2.0, 16.0),
                    Block.box(4.5, 14.0, 0.0, 11.5, 16.0, 16.0));
            if (hasFront) body = Shapes.or(body,
                    Block.box(0.0, 0.0, 0.0, 3.0, 4.0, 4.0), //feet
                    Block.box(13.0, 0.0, 0.0, 16.0, 4.0, 4.0));
            if (hasBack) body = Shapes.or(body,
                    Block.box(13.0, 0.0, 12.0, 16.0, 4.0, 16.0), //feet
                    Block.box(0.0, 0.0, 12.0, 3.0, 4.0, 16.0));
            // Body shapes are made per facing first; the pistons are then added to the already
            // turned body.
            Map<Direction, VoxelShape> bodies = VoxelShapes.byHorizontalFacing(body);
            Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // The right piston's x range mirrors the left one about x = 8 px: 16 - 5.9 = 10.1
                // and 16 - (-0.1) = 16.1.
                VoxelShape laid = piston(bodies.get(dir), dir, LEFT_PIVOT, -0.1, 5.9, PISTON_TILT); //left
                // The right piston is added onto the shape that already holds the left one, so the
                // outline has the body plus both pistons.
                shapes.put(dir, piston(laid, dir, RIGHT_PIVOT, 10.1, 16.1, -PISTON_TILT)); //right
            }
            BODY.put(part, bodies);
            SHAPES.put(part, shapes);
        }
    }

    /**
     * Adds a piston box to {@code body}, rolled by {@code degrees} around {@code pivot} and then
     * yawed to the facing.
     */
    private static VoxelShape piston(VoxelShape body, Direction dir, Vec3 pivot, double minX, double maxX, float degrees) {
        // x is given in pixels and divided by 16, but z is already in block units. After the 0.04
        // px shrink, the left box spans -0.06 to 5.86 px in x.
        AABB box = new AABB((minX + PISTON_SHRINK) / 16, 6.39 / 16, 0.065, (maxX - PISTON_SHRINK) / 16, 11.31 / 16, 0.935);
        // For NORTH the yaw is (180 + 180) % 360 = 0, so the box is laid out as if facing north.
        // SOUTH gives 180.
        double yaw = (dir.toYRot() + 180) % 360;
        // Rolls first, then yaws. The pivot is at the box's outer x edge (-1/160 block = -0.1 px)
        // and 227/320 block = 11.35 px high.
        UnaryOperator<Vec3> block = p -> yaw(rollAround(p, pivot, degrees), yaw); //box local to block space
        // This undoes the steps in reverse order with negated angles, so local(block(p)) returns
        // p. Both operators must change together.
        UnaryOperator<Vec3> local = p -> rollAround(yaw(p, -yaw), pivot, -degrees); //block space back to box local
        return TiltedShape.of(body, List.of(box), block, local);
    }

    /** Rolls a point around the z axis through the pivot. */
    private static Vec3 rollAround(Vec3 point, Vec3 pivot, double degrees) {
        // This is a standard rotation in the x-y plane about the pivot, with z left unchanged. At
        // 90 degrees, pivot + (1, 0) maps to pivot + (0, 1).
        double sin = Math.sin(Math.toRadians(degrees));
        double cos = Math.cos(Math.toRadians(degrees));
        double x = point.x - pivot.x;
        double y = point.y - pivot.y;
        return new Vec3(pivot.x + x * cos - y * sin, pivot.y + x * sin + y * cos, point.z);
    }

    /** Yaws a point around the block centre by {@code degrees}. */
    private static Vec3 yaw(Vec3 point, double degrees) {
        // This is a rotation in the x-z plane about (0.5, 0.5), with y left unchanged. At 90
        // degrees, (1, y, 0.5) maps to (0.5, y, 1).
        double sin = Math.sin(Math.toRadians(degrees));
        double cos = Math.cos(Math.toRadians(degrees));
        double x = point.x - 0.5;
        double z = point.z - 0.5;
        return new Vec3(0.5 + x * cos - z * sin, point.y, 0.5 + x * sin + z * cos);
    }

    // --- Properties --------------------------------------------------------------------------
    public static final EnumProperty<EnginePart> PART = EnumProperty.create("part", EnginePart.class);

    /**
     * The colour is fixed per block instance, so painting swaps in another block rather than
     * changing state.
     */
    private final DyeColor color;

    public SmallEngineBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
        // A lone engine starts as SINGLE until placement or neighbours decide otherwise.
        this.registerDefaultState(this.defaultBlockState().setValue(PART, EnginePart.SINGLE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(PART);
    }

    /**
     * Which part a block placed at {@code pos} along {@code facing} becomes: it joins the row
     * behind it if that row is shorter than the cap, and the row ahead of it if the joined length
     * stays within the cap.
     */
    public static EnginePart placedPart(LevelAccessor level, BlockPos pos, Direction facing) {
        // This is the length of the row touching the back face and of the row touching the front
        // face, each counted away from this block. Zero means there is no joinable row.
        int behind = EngineRow.freeEndLength(level, pos.relative(facing.getOpposite()), facing, facing);
        int ahead = EngineRow.freeEndLength(level, pos.relative(facing), facing, facing.getOpposite());
        int max = SmallEngineTuning.MAX_TANDEM;
        boolean joinsBehind = behind > 0 && behind < max;
        // When joining behind, the joined length counts that row plus this block. For example,
        // behind = 2 and ahead = 1 gives 3 + 1 > 3, so the block joins behind only. Behind = 1 and
        // ahead = 1 gives 3, so it joins both.
        boolean joinsAhead = ahead > 0 && (joinsBehind ? behind + 1 : 1) + ahead <= max;
        return EngineRow.partOf(joinsAhead, joinsBehind);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Replacing one engine with another, as painting does, keeps PART, so the neighbours need
        // no update.
        if (!level.isClientSide && !(oldState.getBlock() instanceof SmallEngineBlock)) {
            setNeighborJoins(level, pos, state, true);
        }
    }

    /**
     * Updates the part of the engines directly in front of and behind this one after it was
     * placed ({@code alive}) or removed, keeping each neighbour's join on its other side.
     */
    private static void setNeighborJoins(Level level, BlockPos pos, BlockState state, boolean alive) {
        Direction facing = state.getValue(HORIZONTAL_FACING);
        for (Direction side : new Direction[]{facing, facing.getOpposite()}) {
            BlockPos neighborPos = pos.relative(side);
            // Only the sides this block itself joins toward are touched, so a row that was full
            // when this block arrived keeps its ends.
            if (EngineRow.joinsToward(state, facing, side) && EngineRow.isEngine(level, neighborPos, facing)) {
                BlockState neighbor = level.getBlockState(neighborPos);
                // The neighbour ahead joins back toward this block, so only its back join follows
                // alive. The neighbour behind likewise changes only its front join.
                boolean front = side == facing
                        ? EngineRow.joinsToward(neighbor, facing, facing) : alive;
                boolean back = side == facing
                        ? alive : EngineRow.joinsToward(neighbor, facing, facing.getOpposite());
                EnginePart part = EngineRow.partOf(front, back);
                // The state is written only when the part actually changes, which avoids redundant
                // block updates.
                if (part != neighbor.getValue(PART)) {
                    level.setBlock(neighborPos, neighbor.setValue(PART, part), Block.UPDATE_ALL);
                }
            }
        }
    }

    /** Output shaft faces along the facing. */
    public static Direction output(BlockState state) {
        return state.getValue(HORIZONTAL_FACING);
    }

    @Override
    public DyeColor getColor() {
        return color;
    }

    @Override
    public BlockState paintedState(BlockState current, DyeColor newColor) {
        // newColor must be a key of ENGINES. Facing and part carry over, so the row layout is
        // unchanged by painting.
        return SmallEngineBlocks.ENGINES.get(newColor).get().defaultBlockState()
                .setValue(HORIZONTAL_FACING, current.getValue(HORIZONTAL_FACING))
                .setValue(PART, current.getValue(PART));
    }

    @Override
    public void painted(ServerPlayer player, DyeColor newColor) {
        TrainAdvancements.enginePainted(player, newColor);
    }

    @Override
    public void applyPaint(Level level, BlockPos pos, BlockState newState) {
        KineticBlockEntity.switchToBlockState(level, pos, newState);
    }

    /** Only the output face has a shaft, and only when no engine joins on that side. */
    @Override
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        Direction out = output(state);
        // An engine joined forward exposes no shaft, so only a row's front end drives.
        return face == out && !EngineRow.joinsToward(state, out, out);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Fuel is kept when the block is moved or turned into another engine, for example by
        // painting.
        if (!level.isClientSide && !isMoving && !(newState.getBlock() instanceof SmallEngineBlock)) {
            // Hand the stored fuel over before the block entity goes.
            if (level.getBlockEntity(pos) instanceof SmallEngineBlockEntity engine) {
                engine.handOverFuel();
            }
        }
        // Unlike the fuel handover, neighbour joins are released even when the block is moving.
        if (!level.isClientSide && !(newState.getBlock() instanceof SmallEngineBlock)) {
            setNeighborJoins(level, pos, state, false);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getAxis();
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = ShiftPlacement.facing(context);
        return defaultBlockState().setValue(HORIZONTAL_FACING, facing)
                .setValue(PART, placedPart(context.getLevel(), context.getClickedPos(), facing));
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(PART)).get(state.getValue(HORIZONTAL_FACING));
    }

    /** The body alone, without the pistons. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return BODY.get(state.getValue(PART)).get(state.getValue(HORIZONTAL_FACING));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        ItemInteractionResult paint = paint(stack, state, level, pos, player);
        // Painting takes priority. Only a pass result falls through to fluid handling.
        if (paint != ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) return paint;
        SmallEngineBlockEntity engine = getBlockEntity(level, pos);
        if (engine == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // This snapshot is taken first because filling the item can empty the tank, and the fill
        // sound needs the fluid that was there.
        FluidStack prior = engine.getTank().getFluid().copy();
        boolean drained = FluidHelper.tryEmptyItemIntoBE(level, player, hand, stack, engine);
        // Emptying is tried first. Filling runs only when nothing was emptied, so one use never
        // does both.
        boolean filled = !drained && FluidHelper.tryFillItemFromBE(level, player, hand, stack, engine);
        if (!drained && !filled) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!level.isClientSide) {
            SoundEvent sound = drained ? FluidHelper.getEmptySound(engine.getTank().getFluid())
                    : FluidHelper.getFillSound(prior);
            // A null player plays the sound to everyone nearby, including the user.
            if (sound != null) level.playSound(null, pos, sound, SoundSource.BLOCKS, 0.5f, 1);
            engine.notifyUpdate();
        }
        return ItemInteractionResult.SUCCESS;
    }

    @Override
    public Class<SmallEngineBlockEntity> getBlockEntityClass() {
        return SmallEngineBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends SmallEngineBlockEntity> getBlockEntityType() {
        return SmallEngineBlocks.ENGINE_BE.get();
    }
}
