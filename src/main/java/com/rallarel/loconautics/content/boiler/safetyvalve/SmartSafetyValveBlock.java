/*
 * Concrete safety valve with six-way facing, a raised-on-barrel flag and a brass cap toggle, plus
 * the LIFTED and SLANT properties shared with other boiler parts. Outline shapes are built once in
 * the static block from three pixel boxes for every facing, both flat and raised. Lookups then
 * apply the LIFTED offset through BoilerShapes.raisedIf and the slant through SlantShapes.tilt.
 * Placement points the valve out of the clicked face and asks BoilerAttach about the mount behind
 * it. A wrench hit inside the cap's bounds flips BRASS; hits elsewhere get the default wrench
 * behaviour.
 */
package com.rallarel.loconautics.content.boiler.safetyvalve;

import com.rallarel.loconautics.content.boiler.BoilerAttach;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.BoilerShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantShapes;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.foundation.pick.OversizeShape;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A directional safety valve that mounts on boilers; its cap can be toggled to brass with a wrench. */
public class SmartSafetyValveBlock extends SafetyValveBlock implements OversizeShape {

    /**
     * Direction the valve points, away from its mount; placement sets it to the clicked face.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty RAISED = BooleanProperty.create("raised");
    public static final BooleanProperty BRASS = BooleanProperty.create("brass");

    /** Lift applied to the shape when the valve sits raised on a barrel, in blocks. */
    public static final double BARREL_BULGE = 0.5;

    // shape parts in pixels for an UP-facing valve; the last part is the cap
    private static final double[][] PARTS = {
        { 2, 0, 2, 14, 4, 14 },
        { 4, 4, 4, 12, 12, 12 },
        { 3, 12, 3, 13, 14, 13 },
    };

    /**
     * Indexed by Direction.get3DDataValue (0 to 5); the cap arrays hold only the top part and
     * serve the wrench hit test.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[6];
    private static final VoxelShape[] SHAPES_RAISED = new VoxelShape[6];
    private static final VoxelShape[] CAPS = new VoxelShape[6];
    private static final VoxelShape[] CAPS_RAISED = new VoxelShape[6];

    static {
        for (Direction dir : Direction.values()) {
            SHAPES[dir.get3DDataValue()] = buildShape(dir, 0);
            // Raised variants add BARREL_BULGE to the height before rotation, so the lift always
            // points outward from the mount.
            SHAPES_RAISED[dir.get3DDataValue()] = buildShape(dir, BARREL_BULGE);
            CAPS[dir.get3DDataValue()] = buildCap(dir, 0);
            CAPS_RAISED[dir.get3DDataValue()] = buildCap(dir, BARREL_BULGE);
        }
    }

    public SmartSafetyValveBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.UP)
            .setValue(RAISED, false)
            .setValue(BRASS, false)
            .setValue(BoilerAttach.LIFTED, false)
            .setValue(SlantSide.SLANT, SlantSide.NONE));
    }

    private static VoxelShape buildShape(Direction facing, double lift) {
        VoxelShape shape = Shapes.empty();
        // Union of all three parts.
        for (double[] p : PARTS) shape = Shapes.or(shape, partShape(facing, lift, p));
        return shape;
    }

    private static VoxelShape buildCap(Direction facing, double lift) {
        // The last row of PARTS is the cap.
        return partShape(facing, lift, PARTS[PARTS.length - 1]);
    }

    private static VoxelShape partShape(Direction facing, double lift, double[] p) {
        // Pixels become block units and the lift goes onto the height before rotation; the cap's
        // corner (3, 12, 3) facing UP becomes (0.1875, 0.75, 0.1875), or 1.25 high when raised.
        double[] a = orient(facing, p[0] / 16.0, p[1] / 16.0 + lift, p[2] / 16.0);
        double[] b = orient(facing, p[3] / 16.0, p[4] / 16.0 + lift, p[5] / 16.0);
        // Rotation can reverse which corner is smaller, since DOWN maps heights 0.75 and 0.875 to
        // 0.25 and 0.125, so min and max rebuild a valid box.
        return Shapes.box(
            Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.min(a[2], b[2]),
            Math.max(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[2], b[2]));
    }

    /** Rotates an UP-facing point within the block to the given facing. */
    private static double[] orient(Direction facing, double x, double y, double z) {
        // Each case sends the UP axis to the facing: NORTH maps height y to z = 1 - y, so taller
        // points approach the north face at z = 0, and EAST maps it to x = y.
        return switch (facing) {
            case UP -> new double[] { x, y, z };
            case DOWN -> new double[] { x, 1 - y, z };
            case NORTH -> new double[] { x, z, 1 - y };
            case SOUTH -> new double[] { 1 - x, z, y };
            case EAST -> new double[] { y, z, x };
            case WEST -> new double[] { 1 - y, z, 1 - x };
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All five properties must be registered here, because the constructor's default state
        // sets each of them.
        builder.add(FACING, RAISED, BRASS, BoilerAttach.LIFTED, SlantSide.SLANT);
    }

    @SuppressWarnings("deprecation")
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Both BoilerAttach queries get the new block's position and the direction back toward the
        // block it was placed against.
        boolean onBarrel = BoilerAttach.raisedOn(context.getLevel(), context.getClickedPos(), face.getOpposite());
        return defaultBlockState()
            .setValue(FACING, face)
            .setValue(RAISED, onBarrel)
            .setValue(BoilerAttach.LIFTED, BoilerAttach.liftedOn(context.getLevel(), context.getClickedPos(),
                face.getOpposite()));
    }

    /** Wrenching the cap toggles the brass finish; elsewhere falls back to the default wrench behaviour. */
    @Override
    public InteractionResult onWrenched(BlockState state, UseOnContext context) {
        int face = state.getValue(FACING).get3DDataValue();
        // Built with the same steps as getShape (raised variant, then lift, then slant), so the
        // hit test matches the outline the player sees.
        VoxelShape cap = SlantShapes.tilt(BoilerShapes.raisedIf(state.getValue(RAISED) ? CAPS_RAISED[face] : CAPS[face],
            state.getValue(BoilerAttach.LIFTED)), state.getValue(SlantSide.SLANT));
        BlockPos pos = context.getClickedPos();
        // Converts the hit point to block-relative coordinates so it can be compared with the
        // shape bounds.
        Vec3 local = context.getClickLocation().subtract(pos.getX(), pos.getY(), pos.getZ());
        // The cap's bounding box is grown by 0.001 so clicks lying exactly on its surface still
        // count.
        if (!cap.bounds().inflate(0.001).contains(local)) return super.onWrenched(state, context);

        Level level = context.getLevel();
        // Only the server changes the state and plays the sound; sidedSuccess still reports
        // success on the client.
        if (!level.isClientSide) {
            // cycle flips the boolean, and UPDATE_ALL notifies neighbours and sends the change to
            // clients.
            level.setBlock(pos, state.cycle(BRASS), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.COPPER_PLACE, SoundSource.BLOCKS, 0.8f, 1.1f);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int face = state.getValue(FACING).get3DDataValue();
        VoxelShape shape = state.getValue(RAISED) ? SHAPES_RAISED[face] : SHAPES[face];
        return SlantShapes.tilt(BoilerShapes.raisedIf(shape, state.getValue(BoilerAttach.LIFTED)),
            state.getValue(SlantSide.SLANT));
    }

    @Override
    @SuppressWarnings("unchecked")
    public BlockEntityType<? extends SafetyValveBlockEntity> getBlockEntityType() {
        // Casting through BlockEntityType<?> lets the unchecked cast compile whatever type
        // parameter the registry entry declares.
        return (BlockEntityType<? extends SafetyValveBlockEntity>) (BlockEntityType<?>) BoilerBlocks.SMART_SAFETY_VALVE_BE.get();
    }
}
