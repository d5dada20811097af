// Stand-in for Create: com.simibubi.create.foundation.placement.PoleHelper.
package com.simibubi.create.foundation.placement;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import com.simibubi.create.infrastructure.config.AllConfigs;

import net.createmod.catnip.placement.IPlacementHelper;
import net.createmod.catnip.placement.PlacementOffset;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

/** Extends a pole of like blocks along its axis: places at the first free spot past the pole's end. */
public abstract class PoleHelper<T extends Comparable<T>> implements IPlacementHelper {
    protected final Predicate<BlockState> statePredicate;
    protected final Property<T> property;
    protected final Function<BlockState, Direction.Axis> axisFunction;

    public PoleHelper(Predicate<BlockState> statePredicate, Function<BlockState, Direction.Axis> axisFunction,
                      Property<T> property) {
        this.statePredicate = statePredicate;
        this.axisFunction = axisFunction;
        this.property = property;
    }

    public boolean matchesAxis(BlockState state, Direction.Axis axis) {
        return statePredicate.test(state) && axisFunction.apply(state) == axis;
    }

    /** How many like blocks lie in a row from pos in the direction, up to the range. */
    public int attachedPoles(Level world, BlockPos pos, Direction direction) {
        BlockPos checkPos = pos.relative(direction);
        BlockState state = world.getBlockState(checkPos);
        int count = 0;
        while (matchesAxis(state, direction.getAxis())) {
            count++;
            checkPos = checkPos.relative(direction);
            state = world.getBlockState(checkPos);
        }
        return count;
    }

    @Override
    public Predicate<BlockState> getStatePredicate() {
        return statePredicate;
    }

    @Override
    public PlacementOffset getOffset(Player player, Level world, BlockState state, BlockPos pos, BlockHitResult ray) {
        Direction.Axis axis = axisFunction.apply(state);
        List<Direction> directions = IPlacementHelper.orderedByDistance(pos, ray.getLocation(), d -> d.getAxis() == axis);
        // In this stub the range is a ConfigValue that starts at 12 and is never read from a
        // server config file, unlike Create's.
        int range = AllConfigs.server().equipment.placementAssistRange.get();
        for (Direction dir : directions) {
            int poles = attachedPoles(world, pos, dir);
            if (poles >= range)
                continue;
            BlockPos newPos = pos.relative(dir, poles + 1);
            if (world.getBlockState(newPos).canBeReplaced())
                return PlacementOffset.success(newPos, bState -> bState.setValue(property, state.getValue(property)));
        }
        return PlacementOffset.fail();
    }
}
