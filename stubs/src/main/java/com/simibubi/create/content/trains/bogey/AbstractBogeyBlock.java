// Stand-in for Create: com.simibubi.create.content.trains.bogey.AbstractBogeyBlock.
package com.simibubi.create.content.trains.bogey;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.simibubi.create.content.equipment.wrench.IWrenchable;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.foundation.block.IBE;
import com.simibubi.create.foundation.block.ProperWaterloggedBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** A bogey block of one size: its axis along the track, wheel geometry and the style it shows by default. */
public abstract class AbstractBogeyBlock<T extends AbstractBogeyBlockEntity> extends Block
    implements IBE<T>, ProperWaterloggedBlock, IWrenchable {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    protected final BogeySizes.BogeySize size;

    public AbstractBogeyBlock(Properties properties, BogeySizes.BogeySize size) {
        super(properties);
        this.size = size;
        registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(AXIS, WATERLOGGED);
        super.createBlockStateDefinition(builder);
    }

    public abstract TrackMaterial.TrackType getTrackType(BogeyStyle style);

    public abstract double getWheelPointSpacing();

    public abstract double getWheelRadius();

    public abstract Vec3 getConnectorAnchorOffset();

    public abstract BogeyStyle getDefaultStyle();

    public BogeySizes.BogeySize getSize() {
        return size;
    }

    public Set<TrackMaterial.TrackType> getValidPathfindingTypes(BogeyStyle style) {
        return Set.of(getTrackType(style));
    }

    public boolean canBeUpsideDown() {
        return false;
    }

    public boolean isUpsideDown(BlockState state) {
        return false;
    }

    /** The properties a new state of this bogey takes over from the state it replaces. */
    public List<Property<?>> propertiesToCopy() {
        return List.of(WATERLOGGED, AXIS);
    }

    /**
     * This block's state for the other orientation (plain bogeys have only one), keeping the
     * properties of {@link #propertiesToCopy} from the base state.
     */
    public BlockState getVersion(BlockState base, boolean upsideDown) {
        BlockState version = defaultBlockState();
        for (Property<?> property : propertiesToCopy())
            if (base.hasProperty(property))
                version = copy(base, version, property);
        return version;
    }

    private static <V extends Comparable<V>> BlockState copy(BlockState from, BlockState to, Property<V> property) {
        return to.setValue(property, from.getValue(property));
    }

    /** The faces other blocks may attach to when the train assembles: the top. */
    public EnumSet<Direction> getStickySurfaces(BlockGetter world, BlockPos pos, BlockState state) {
        return EnumSet.of(Direction.UP);
    }

    @Override
    public BlockState getRotatedBlockState(BlockState state, Direction targetedFace) {
        return state.setValue(AXIS, state.getValue(AXIS) == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
    }
}
