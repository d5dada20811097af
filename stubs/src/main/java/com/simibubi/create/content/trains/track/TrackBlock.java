// Stand-in for Create: com.simibubi.create.content.trains.track.TrackBlock.
package com.simibubi.create.content.trains.track;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.simibubi.create.AllBlockEntityTypes;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.Vec3;

/** A flat track block: rails along its shape's axes; a block entity holds curves starting here. */
public class TrackBlock extends Block implements ITrackBlock, IBE<TrackBlockEntity> {
    public static final EnumProperty<TrackShape> SHAPE = EnumProperty.create("shape", TrackShape.class);
    public static final BooleanProperty HAS_BE = BooleanProperty.create("turn");

    private final TrackMaterial material;

    public TrackBlock(Properties properties, TrackMaterial material) {
        super(properties);
        this.material = material;
        registerDefaultState(defaultBlockState().setValue(SHAPE, TrackShape.ZO).setValue(HAS_BE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Only SHAPE and HAS_BE are declared here, while Create's track block also has a
        // waterlogged property.
        super.createBlockStateDefinition(builder.add(SHAPE, HAS_BE));
    }

    /** Straight along x when the placer looks more along x than along z, else along z. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // This stub only ever picks the two flat straight shapes, while Create's placement also
        // chooses diagonal and sloped shapes from the look direction and the track nearby.
        Player player = context.getPlayer();
        Vec3 look = player == null ? Vec3.atLowerCornerOf(context.getHorizontalDirection().getNormal()) : player.getLookAngle();
        return defaultBlockState().setValue(SHAPE, Math.abs(look.x) > Math.abs(look.z) ? TrackShape.XO : TrackShape.ZO);
    }

    /** A placed track joins the railway graph on its next tick. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        if (!level.isClientSide)
            level.scheduleTick(pos, this, 1);
    }

    /** A track taken away, or reshaped, leaves the railway graph (its curves with it). */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!level.isClientSide && (!state.is(newState.getBlock()) || state.getValue(SHAPE) != newState.getValue(SHAPE)))
            TrackPropagator.onRailRemoved(level, pos, state);
        super.onRemove(state, level, pos, newState, isMoving);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        TrackPropagator.onRailAdded(level, pos, state);
        TrackPortals.link(level, pos, state);
    }

    @Override
    public TrackMaterial getMaterial() {
        return material;
    }

    @Override
    public List<Vec3> getTrackAxes(BlockGetter world, BlockPos pos, BlockState state) {
        return state.getValue(SHAPE).getAxes();
    }

    @Override
    public Vec3 getUpNormal(BlockGetter world, BlockPos pos, BlockState state) {
        // This stub always returns straight up, while Create takes the up normal from the track
        // shape, so it tilts on sloped track.
        return new Vec3(0, 1, 0);
    }

    /** A small bogey lined up with the first rail axis. */
    @Override
    public BlockState getBogeyAnchor(BlockGetter world, BlockPos pos, BlockState state) {
        Vec3 axis = getTrackAxes(world, pos, state).get(0);
        return AllBlocks.SMALL_BOGEY.getDefaultState()
            .setValue(AbstractBogeyBlock.AXIS, Math.abs(axis.x) > Math.abs(axis.z) ? Direction.Axis.X : Direction.Axis.Z);
    }

    @Override
    public Collection<TrackNodeLocation.DiscoveredLocation> getConnected(BlockGetter world, BlockPos pos, BlockState state,
                                                                         boolean linear, TrackNodeLocation connectedTo) {
        // This stub ignores linear and connectedTo and lists only the two ends of each rail axis.
        // Create's track also returns the ends of the curves held in its block entity when linear
        // is false; here TrackPropagator reads those curves from the block entity itself.
        List<TrackNodeLocation.DiscoveredLocation> out = new ArrayList<>();
        Level level = world instanceof Level l ? l : null;
        Vec3 center = new Vec3(pos.getX() + .5, pos.getY() + getElevationAtCenter(world, pos, state), pos.getZ() + .5);
        for (Vec3 axis : getTrackAxes(world, pos, state)) {
            Vec3 half = axis.scale(.5);
            out.add(new TrackNodeLocation.DiscoveredLocation(level, center.add(half)));
            out.add(new TrackNodeLocation.DiscoveredLocation(level, center.subtract(half)));
        }
        return out;
    }

    @Override
    public Class<TrackBlockEntity> getBlockEntityClass() {
        return TrackBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends TrackBlockEntity> getBlockEntityType() {
        return AllBlockEntityTypes.TRACK.get();
    }
}
