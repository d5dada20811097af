/*
 * Defines a horizontally facing kinetic block backed by BearingAxleBlockEntity and derives the
 * faces the axle code uses from its facing: the shaft face is the facing, the front is opposite
 * it, and the plus face is the front turned clockwise. On placement the server seeds the block
 * entity with the game time, the gear signal from the block above and, when the item carries bound
 * frequencies, the left and right frequencies. Later neighbour updates refresh the gear signal and
 * the redstone flag of whichever side face changed. Empty-handed use opens the block entity's
 * menu, and removal on the client marks the driven bogey for redraw.
 */
package com.rallarel.loconautics.content.bearingaxle;

import com.rallarel.loconautics.common.ShiftPlacement;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.frequency.FrequencyBindUtil;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.kinetics.base.HorizontalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BearingAxleBlock extends HorizontalKineticBlock implements IBE<BearingAxleBlockEntity> {

    public BearingAxleBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default facing until placement picks one.
        registerDefaultState(defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(HORIZONTAL_FACING, ShiftPlacement.facing(context));
    }

    /** The face opposite the facing property; the shaft face is the facing itself. */
    public static Direction front(BlockState state) {
        return state.getValue(HORIZONTAL_FACING).getOpposite();
    }

    public static Direction shaftFace(BlockState state) {
        return state.getValue(HORIZONTAL_FACING);
    }

    public static Direction getPlusFace(BlockState state) {
        // Example: facing NORTH gives front SOUTH, and SOUTH turned clockwise is WEST, so the plus
        // face is WEST and the minus face is EAST.
        return front(state).getClockWise();
    }

    /**
     * The redstone signal from the block above, or 0 when an {@link AnalogControllerBlock} sits on top of
     * the BearingAxle.
     */
    public static int gearSignal(Level level, BlockPos pos, BlockState axleState) {
        BlockPos above = pos.above();
        // An analog controller on top forces 0, so its own output is never read as the gear
        // signal.
        if (level.getBlockState(above).getBlock() instanceof AnalogControllerBlock) {
            return 0;
        }
        // Reads the vanilla 0..15 signal at the block above, queried with Direction.UP.
        return level.getSignal(above, Direction.UP);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Seeding happens only on the server and only when the expected block entity exists.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof BearingAxleBlockEntity be)) return;

        be.setPlacedTime(level.getGameTime());
        // Seed the gear signal from the world at placement time.
        be.setGearSignal(gearSignal(level, pos, state));
        // An unbound item stops here, so the frequencies keep whatever the block entity already
        // holds.
        if (!FrequencyBindUtil.isBound(stack)) return;

        RegistryAccess reg = level.registryAccess();
        // Each side is read on its own: a null result leaves that side untouched, and otherwise
        // entries 0 and 1 are passed as that side's two frequency items.
        ItemStack[] left = FrequencyBindUtil.read(stack, reg, "Left");
        if (left != null) be.setLeftFrequency(left[0], left[1]);
        ItemStack[] right = FrequencyBindUtil.read(stack, reg, "Right");
        if (right != null) be.setRightFrequency(right[0], right[1]);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        super.onRemove(state, level, pos, newState, moved);
        // On the client, mark the driven bogey dirty so it is redrawn without this axle.
        if (level.isClientSide && !newState.is(this)) {
            BlockPos bogey = BearingAxleValidity.driverBogey(level, pos);
            if (bogey == null) return;
            BlockState bogeyState = level.getBlockState(bogey);
            // Passing the same state as old and new only schedules a re-render of the bogey's
            // position without changing it.
            level.setBlocksDirty(bogey, bogeyState, bogeyState);
        }
    }

    /**
     * Each facing has its own precomputed union of four boxes in 1/16-block units, chosen in
     * getShape.
     */
    private static final VoxelShape NORTH_SHAPE = Shapes.or(
            Block.box(1, 1, 1, 15, 15, 16),
            Block.box(6, 0, 1, 10, 16, 16),
            Block.box(0, 6, 1, 16, 10, 16),
            Block.box(0, 2, 8, 16, 14, 12)
    );

    private static final VoxelShape EAST_SHAPE = Shapes.or(
            Block.box(0, 1, 1, 15, 15, 15),
            Block.box(0, 0, 6, 15, 16, 10),
            Block.box(0, 6, 0, 15, 10, 16),
            Block.box(4, 2, 0, 8, 14, 16)
    );

    private static final VoxelShape SOUTH_SHAPE = Shapes.or(
            Block.box(1, 1, 0, 15, 15, 15),
            Block.box(6, 0, 0, 10, 16, 15),
            Block.box(0, 6, 0, 16, 10, 15),
            Block.box(0, 2, 4, 16, 14, 8)
    );

    private static final VoxelShape WEST_SHAPE = Shapes.or(
            Block.box(1, 1, 1, 16, 15, 15),
            Block.box(1, 0, 6, 16, 16, 10),
            Block.box(1, 6, 0, 16, 10, 16),
            Block.box(8, 2, 0, 12, 14, 16)
    );

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(HORIZONTAL_FACING)) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            // Since the property only holds horizontal values, default covers exactly NORTH.
            default -> NORTH_SHAPE;
        };
    }

    /** Always on the shaft face; on the front face only when a bogey shaft passes there. */
    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        // && binds tighter than ||, so the front face counts only when BogeyShaft.passes is true
        // for the neighbour there.
        return face == shaftFace(state)
                || face == front(state) && BogeyShaft.passes(world, pos.relative(face), face);
    }

    @Override
    public Direction.Axis getRotationAxis(BlockState state) {
        // The front and the shaft face are opposites, so this axis is also the shaft's axis.
        return front(state).getAxis();
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level worldIn, BlockPos pos, Player player, BlockHitResult hit) {
        // Both hands must be empty; otherwise PASS lets the held item's own use run.
        if (player.getMainHandItem().isEmpty() && player.getOffhandItem().isEmpty()) {
            // The client only reports success, and the server opens the menu, with sendToMenu
            // supplying the extra menu data.
            if (worldIn.isClientSide) return InteractionResult.SUCCESS;
            BlockEntity be = worldIn.getBlockEntity(pos);
            if (be instanceof BearingAxleBlockEntity axle) {
                player.openMenu(axle, axle::sendToMenu);
            }
            // CONSUME is returned even when the block entity is missing, so the click is not
            // handled twice.
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void neighborChanged(BlockState state, Level worldIn, BlockPos pos, Block blockIn,
                                BlockPos fromPos, boolean isMoving) {
        super.neighborChanged(state, worldIn, pos, blockIn, fromPos, isMoving);
        if (worldIn.isClientSide) return;

        Direction plusFace = getPlusFace(state);
        Direction minusFace = plusFace.getOpposite();
        // An update counts as from a side only when fromPos is that exact neighbour; updates from
        // any other position only refresh the gear signal.
        boolean fromPlus = fromPos.equals(pos.relative(plusFace));
        boolean fromMinus = fromPos.equals(pos.relative(minusFace));
        BlockEntity be = worldIn.getBlockEntity(pos);
        if (be instanceof BearingAxleBlockEntity axle) {
            axle.setGearSignal(gearSignal(worldIn, pos, state));
            // Each side's redstone is only refreshed when the change came from that side's face.
            if (fromPlus) axle.setRightRedstone(
                    worldIn.getSignal(pos.relative(plusFace), plusFace) > 0);
            // The minus face feeds the left flag and the plus face the right one; any signal above
            // 0 counts as on.
            if (fromMinus) axle.setLeftRedstone(
                    worldIn.getSignal(pos.relative(minusFace), minusFace) > 0);
        }
    }

    @Override
    public Class<BearingAxleBlockEntity> getBlockEntityClass() {
        return BearingAxleBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends BearingAxleBlockEntity> getBlockEntityType() {
        return LoconauticsRegistries.BEARING_AXLE_BE.get();
    }
}
