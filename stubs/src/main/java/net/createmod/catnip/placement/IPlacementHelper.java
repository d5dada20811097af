// Stand-in for Catnip: net.createmod.catnip.placement.IPlacementHelper, finds where a held block goes next.
package net.createmod.catnip.placement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface IPlacementHelper {
    Predicate<ItemStack> getItemPredicate();

    Predicate<BlockState> getStatePredicate();

    PlacementOffset getOffset(Player player, Level level, BlockState state, BlockPos pos, BlockHitResult ray);

    default boolean matchesItem(ItemStack item) {
        return getItemPredicate().test(item);
    }

    default boolean matchesState(BlockState state) {
        return getStatePredicate().test(state);
    }

    /** The directions that pass the filter, the one nearest to the hit point first. */
    static List<Direction> orderedByDistance(BlockPos pos, Vec3 hit, Predicate<Direction> includeDirection) {
        double x = hit.x - (pos.getX() + .5), y = hit.y - (pos.getY() + .5), z = hit.z - (pos.getZ() + .5);
        List<Direction> directions = new ArrayList<>();
        for (Direction d : Direction.values())
            if (includeDirection.test(d))
                directions.add(d);
        directions.sort(Comparator.comparingDouble(d -> (x - d.getStepX()) * (x - d.getStepX())
            + (y - d.getStepY()) * (y - d.getStepY()) + (z - d.getStepZ()) * (z - d.getStepZ())));
        return directions;
    }
}
