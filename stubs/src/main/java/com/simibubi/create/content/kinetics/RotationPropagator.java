// Stand-in for Create: com.simibubi.create.content.kinetics.RotationPropagator, with plain propagation from the generators through shafts, cogs and split shafts.
package com.simibubi.create.content.kinetics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ICogWheel;
import com.simibubi.create.content.kinetics.transmission.SplitShaftBlockEntity;

import dev.simulated_team.simulated.util.extra_kinetics.ExtraBlockPos;
import dev.simulated_team.simulated.util.extra_kinetics.ExtraKinetics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * Hands rotation from the generators to the blocks joined to them. A change at one block settles
 * its whole group of touching rotating blocks again: each loses its rotation, then every turning
 * generator in the group sets the speed of the blocks it reaches, block by block, each taking the
 * block it came from as its source. Rotating blocks without a block entity pass the rotation on. A
 * block entity's extra kinetics (Simulated) is a part of its own at an {@link ExtraBlockPos} of the
 * block: a cog turning about its block's axis, with no shaft. No stress network is built: the blocks
 * reached join none.
 */
public class RotationPropagator {
    /** The most blocks one group may hold. */
    private static final int MAX_BLOCKS = 4096;

    /** A block joined, or its rotation changed: its group settles again with it. */
    public static void handleAdded(Level level, BlockPos pos, KineticBlockEntity be) {
        settle(level, List.of(pos), null);
    }

    /** A block left: its group settles again without it, so it and what it drove stop. */
    public static void handleRemoved(Level level, BlockPos pos, KineticBlockEntity be) {
        settle(level, withExtras(level, getPotentialNeighbourLocations(be)), be);
    }

    private static void settle(Level level, Collection<BlockPos> starts, @Nullable KineticBlockEntity left) {
        BlockPos leftPos = left == null ? null : left.getBlockPos();
        Set<BlockPos> group = new LinkedHashSet<>();
        Deque<BlockPos> open = new ArrayDeque<>(starts);
        while (!open.isEmpty() && group.size() < MAX_BLOCKS) {
            BlockPos pos = open.poll();
            if (pos.equals(leftPos) || rotate(level, pos) == null || !group.add(pos))
                continue;
            open.addAll(neighbours(level, pos));
        }

        // Every block of the group stops; the turning generators are the roots.
        Map<KineticBlockEntity, Float> previous = new LinkedHashMap<>();
        Map<BlockPos, Float> speeds = new HashMap<>();
        Deque<BlockPos> reached = new ArrayDeque<>();
        List<KineticBlockEntity> members = new ArrayList<>();
        for (BlockPos pos : group) {
            KineticBlockEntity be = kinetic(level, pos);
            if (be != null)
                members.add(be);
        }
        if (left != null)
            members.add(left);
        for (KineticBlockEntity be : members) {
            previous.put(be, be.getTheoreticalSpeed());
            be.source = null;
            be.setSpeed(0);
            if (be != left && be instanceof GeneratingKineticBlockEntity generator && generator.getGeneratedSpeed() != 0) {
                be.setSpeed(generator.getGeneratedSpeed());
                speeds.put(be.getBlockPos(), be.getTheoreticalSpeed());
                reached.add(be.getBlockPos());
            }
        }

        // Outward from the roots; a block already turning keeps the speed it got first.
        while (!reached.isEmpty()) {
            BlockPos from = reached.poll();
            KineticBlockEntity fromBe = kinetic(level, from);
            for (BlockPos to : neighbours(level, from)) {
                // A block reached a second time keeps its first speed here, whatever the second
                // path gives; Create instead breaks a block that two sources try to turn at
                // different speeds.
                if (!group.contains(to) || speeds.containsKey(to))
                    continue;
                KineticBlockEntity toBe = kinetic(level, to);
                boolean extra = from instanceof ExtraBlockPos || to instanceof ExtraBlockPos;
                float modifier = fromBe != null && toBe != null && !extra ? getRotationSpeedModifier(fromBe, toBe)
                    : modifier(level, from, fromBe, to, toBe);
                if (modifier == 0)
                    continue;
                // Speeds are not capped here; Create breaks a block whose speed would pass the
                // configured maximum rotation speed.
                speeds.put(to, speeds.get(from) * modifier);
                reached.add(to);
                if (toBe != null) {
                    toBe.setSpeed(speeds.get(to));
                    toBe.source = from;
                }
            }
        }

        for (Map.Entry<KineticBlockEntity, Float> entry : previous.entrySet()) {
            KineticBlockEntity be = entry.getKey();
            if (be.getTheoreticalSpeed() != entry.getValue()) {
                be.onSpeedChanged(entry.getValue());
                be.sendData();
            }
        }
    }

    /** The kinetic block entity at a position, or the extra part of the one there at an ExtraBlockPos. */
    @Nullable
    private static KineticBlockEntity kinetic(Level level, BlockPos pos) {
        if (pos instanceof ExtraBlockPos)
            return level.getBlockEntity(new BlockPos(pos)) instanceof ExtraKinetics be ? be.getExtraKinetics() : null;
        return level.getBlockEntity(pos) instanceof KineticBlockEntity be ? be : null;
    }

    /** How the block at a position turns; an extra part is a cog on its block's axis, with no shaft. */
    @Nullable
    private static IRotate rotate(Level level, BlockPos pos) {
        IRotate block = level.getBlockState(new BlockPos(pos)).getBlock() instanceof IRotate r ? r : null;
        if (!(pos instanceof ExtraBlockPos))
            return block;
        return block == null || kinetic(level, pos) == null ? null : new ICogWheel() {
            @Override
            public boolean hasShaftTowards(LevelReader world, BlockPos at, BlockState state, Direction face) {
                return false;
            }

            @Override
            public Direction.Axis getRotationAxis(BlockState state) {
                return block.getRotationAxis(state);
            }
        };
    }

    /** A block's neighbours, with the extra part of each neighbour that has one. */
    private static List<BlockPos> neighbours(Level level, BlockPos pos) {
        KineticBlockEntity be = kinetic(level, pos);
        return withExtras(level, be != null ? getPotentialNeighbourLocations(be) : sides(pos));
    }

    private static List<BlockPos> withExtras(Level level, List<BlockPos> neighbours) {
        for (BlockPos near : List.copyOf(neighbours))
            if (level.getBlockEntity(near) instanceof ExtraKinetics)
                neighbours.add(new ExtraBlockPos(near));
        return neighbours;
    }

    /** The places a block may pass rotation to: its six sides and the block entity's own (a cog's corners). */
    private static List<BlockPos> getPotentialNeighbourLocations(KineticBlockEntity be) {
        BlockState state = be.getBlockState();
        List<BlockPos> neighbours = sides(be.getBlockPos());
        return state.getBlock() instanceof IRotate block ? be.addPropagationLocations(block, state, neighbours) : neighbours;
    }

    private static List<BlockPos> sides(BlockPos pos) {
        List<BlockPos> neighbours = new ArrayList<>();
        for (Direction direction : Direction.values())
            neighbours.add(pos.relative(direction));
        return neighbours;
    }

    /** The speed factor from one block entity to another; 0 where they do not connect. */
    private static float getRotationSpeedModifier(KineticBlockEntity from, KineticBlockEntity to) {
        return modifier(from.getLevel(), from.getBlockPos(), from, to.getBlockPos(), to);
    }

    private static float modifier(Level level, BlockPos fromPos, @Nullable KineticBlockEntity from, BlockPos toPos,
                                  @Nullable KineticBlockEntity to) {
        BlockState stateFrom = level.getBlockState(new BlockPos(fromPos));
        BlockState stateTo = level.getBlockState(new BlockPos(toPos));
        IRotate defFrom = rotate(level, fromPos);
        IRotate defTo = rotate(level, toPos);
        if (defFrom == null || defTo == null)
            return 0;
        BlockPos diff = toPos.subtract(fromPos);
        Direction direction = Direction.getNearest(diff.getX(), diff.getY(), diff.getZ());
        boolean viaAxes = diff.distManhattan(BlockPos.ZERO) == 1
            && defFrom.hasShaftTowards(level, fromPos, stateFrom, direction)
            && defTo.hasShaftTowards(level, toPos, stateTo, direction.getOpposite());
        float cogs = cogRatio(defFrom, stateFrom, defTo, stateTo, diff);
        if (from != null && to != null) {
            float custom = from.propagateRotationTo(to, stateFrom, stateTo, diff, viaAxes, cogs != 0);
            if (custom != 0 || from.isCustomConnection(to, stateFrom, stateTo))
                return custom;
        }
        if (viaAxes) {
            float toSide = getAxisModifier(to, direction.getOpposite());
            return toSide == 0 ? 0 : getAxisModifier(from, direction) / toSide;
        }
        return cogs;
    }

    /** A split shaft's factor toward a face; 1 for any other block. */
    private static float getAxisModifier(@Nullable KineticBlockEntity be, Direction direction) {
        return be instanceof SplitShaftBlockEntity split ? split.getRotationSpeedModifier(direction) : 1;
    }

    /**
     * Cogs on one axis mesh rim to rim, turning the other way: two small ones side by side, a large
     * and a small one corner to corner (the small one twice as fast). 0 where they do not mesh.
     */
    private static float cogRatio(IRotate defFrom, BlockState stateFrom, IRotate defTo, BlockState stateTo, BlockPos diff) {
        if (!(defFrom instanceof ICogWheel a) || !(defTo instanceof ICogWheel b))
            return 0;
        Direction.Axis axis = defFrom.getRotationAxis(stateFrom);
        if (axis != defTo.getRotationAxis(stateTo) || diff.get(axis) != 0)
            return 0;
        int steps = diff.distManhattan(BlockPos.ZERO);
        if (a.isLargeCog() == b.isLargeCog())
            return !a.isLargeCog() && steps == 1 ? -1 : 0;
        boolean corner = steps == 2 && Math.abs(diff.getX()) <= 1 && Math.abs(diff.getY()) <= 1 && Math.abs(diff.getZ()) <= 1;
        return !corner ? 0 : a.isLargeCog() ? -2 : -0.5f;
    }
}
