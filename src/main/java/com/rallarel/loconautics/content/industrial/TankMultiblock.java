package com.rallarel.loconautics.content.industrial;

import com.simibubi.create.content.fluids.tank.FluidTankBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Connectivity, sizing and reform for industrial tanks.
 *
 * <p>A tank is a group of connected tank blocks with one controller, the lowest
 * cell by y, then x, then z. Changes re-form the whole group instead of patching it.
 */
public final class TankMultiblock {
    private TankMultiblock() {
    }

    /** True if {@code pos} currently holds an industrial tank. */
    public static boolean isTank(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).is(IndustrialBlocks.TANK.get());
    }

    /**
     * Flood-fills the connected tanks from {@code starts}. Positions in
     * {@code virtual} are joined as if they were tanks, even when nothing is placed
     * there yet. Unloaded neighbours are never joined and mark the group as incomplete.
     */
    public static Group collect(Level level, Collection<BlockPos> starts, Set<BlockPos> virtual) {
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (BlockPos start : starts) {
            if (seen.add(start)) {
                queue.add(start);
            }
        }

        List<BlockPos> cells = new ArrayList<>();
        boolean complete = true;
        while (!queue.isEmpty()) {
            BlockPos current = queue.poll();
            // Starts become cells even when no tank stands there.
            cells.add(current);
            for (Direction side : Direction.values()) {
                BlockPos next = current.relative(side);
                if (seen.contains(next)) {
                    continue;
                }
                // Virtual positions skip both the loaded check and the block check.
                if (!virtual.contains(next)) {
                    // An unloaded position is not added to seen and is never joined; it only
                    // clears complete.
                    if (!level.isLoaded(next)) {
                        complete = false;
                        continue;
                    }
                    if (!isTank(level, next)) {
                        continue;
                    }
                }
                seen.add(next);
                queue.add(next);
            }
        }
        return new Group(cells, complete);
    }

    /** Whether the bounding box of the cells is within the allowed tank size. */
    public static boolean fitsSize(Collection<BlockPos> cells) {
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos cell : cells) {
            minX = Math.min(minX, cell.getX());
            minY = Math.min(minY, cell.getY());
            minZ = Math.min(minZ, cell.getZ());
            maxX = Math.max(maxX, cell.getX());
            maxY = Math.max(maxY, cell.getY());
            maxZ = Math.max(maxZ, cell.getZ());
        }
        int[] sizes = {maxX - minX + 1, maxY - minY + 1, maxZ - minZ + 1};
        Arrays.sort(sizes);
        // Never below 5, so a 5×5×5 cube is always within size.
        int maxHeight = Math.max(
            5,
            FluidTankBlockEntity.getMaxHeight()
        );
        // The sizes are sorted, so orientation does not matter: the two shortest sides must be at
        // most 5 and the longest at most maxHeight. For example, 3×12×2 sorts to {2,3,12} and is
        // legal only when maxHeight is at least 12. An empty collection passes, because each size
        // wraps around to 2.
        return sizes[0] <= 5
            && sizes[1] <= 5
            && sizes[2] <= maxHeight;
    }

    /**
     * Whether placing {@code newCells} gives a group of a legal size. Controllers
     * holding different fluids block the placement; empty tanks join any fluid.
     */
    public static Fit checkPlacement(Level level, Collection<BlockPos> newCells) {
        Set<BlockPos> virtual = new HashSet<>(newCells);
        Group group = collect(level, newCells, virtual);
        // Size is checked before fluids, so TOO_BIG takes precedence over MIXED_FLUIDS.
        if (!fitsSize(group.cells())) {
            return Fit.TOO_BIG;
        }
        FluidStack reference = FluidStack.EMPTY;
        for (BlockPos cell : group.cells()) {
            // Cells being placed hold no fluid yet.
            if (virtual.contains(cell)) {
                continue;
            }
            // Only controllers carry a fluid; members are skipped.
            if (!(level.getBlockEntity(cell) instanceof IndustrialTankBlockEntity tank) || !tank.isController()) {
                continue;
            }
            FluidStack fluid = tank.getFluid();
            if (fluid.isEmpty()) {
                continue;
            }
            if (reference.isEmpty()) {
                reference = fluid;
                continue;
            }
            if (!FluidStack.isSameFluidSameComponents(reference, fluid)) {
                return Fit.MIXED_FLUIDS;
            }
        }
        return Fit.OK;
    }

    /**
     * Re-forms the group at {@code pos} when its controller, size or windows are
     * inconsistent. Does nothing while part of the group is unloaded, and breaks
     * the block at {@code pos} when the group is too big.
     */
    public static void reform(ServerLevel level, BlockPos pos) {
        Group group = collect(level, List.of(pos), Set.of());
        // A partly loaded group would pick the wrong controller and size, so wait until all of it
        // is loaded.
        if (!group.complete()) {
            return;
        }
        List<BlockPos> cells = group.cells();
        if (!fitsSize(cells)) {
            // Passing true drops the broken block as an item.
            level.destroyBlock(pos, true);
            return;
        }
        BlockPos head = controllerOf(cells);

        boolean consistent = true;
        boolean oneWindow = false;
        // Seeded from the first cell. After the loop, oneWindow is true when any two cells differ,
        // and anyWindow is true when any cell has a window.
        boolean anyWindow = level.getBlockState(cells.get(0)).getValue(IndustrialTankBlock.WINDOW);
        FluidStack fluid = FluidStack.EMPTY;
        for (BlockPos cell : cells) {
            if (!(level.getBlockEntity(cell) instanceof IndustrialTankBlockEntity tank)) {
                // Returning here leaves the whole group untouched.
                return; // not loaded as expected; decide again later.
            }
            boolean window = level.getBlockState(cell).getValue(IndustrialTankBlock.WINDOW);
            if (window != anyWindow) {
                oneWindow = true;
            }
            anyWindow |= window;

            // Joined tanks bring several controllers. Their fluids are merged, and only the head
            // may remain a controller.
            if (tank.isController()) {
                consistent &= cell.equals(head);
                fluid = merge(fluid, tank.getFluid());
            } else {
                consistent &= head.equals(tank.getControllerPos());
            }
        }

        if (level.getBlockEntity(head) instanceof IndustrialTankBlockEntity anchor) {
            // A stored size that differs from the cell count, such as after a cell was added,
            // forces a re-apply.
            consistent &= anchor.isController() && anchor.getSize() == cells.size();
        }

        // When every link, the size and all windows already agree, nothing is written.
        if (consistent && !oneWindow) {
            return;
        }
        apply(level, cells, fluid, anyWindow);
    }

    /**
     * Re-forms the remainder when the tank at {@code pos} leaves a group.
     *
     * <p>The controller's fluid is split over the remaining pieces, each taking as
     * much as it holds: liquids fill the lowest pieces first, gases the highest.
     */
    public static void onRemoved(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof IndustrialTankBlockEntity tank)) {
            return;
        }
        IndustrialTankBlockEntity controller = tank.getControllerBE();
        // Copied so the split below never changes the controller's own stack. With no controller,
        // the pieces are re-formed empty.
        FluidStack combined = controller == null ? FluidStack.EMPTY : controller.getFluid().copy();

        // One flood per unclaimed neighbour finds every piece the removal left.
        List<List<BlockPos>> pieces = new ArrayList<>();
        Set<BlockPos> placed = new HashSet<>();
        for (Direction side : Direction.values()) {
            BlockPos neighbour = pos.relative(side);
            // Each neighbour not claimed by an earlier flood starts a new piece, so there are at
            // most six pieces.
            if (placed.contains(neighbour) || !isTank(level, neighbour)) {
                continue;
            }
            Group group = collect(level, List.of(neighbour), Set.of());
            placed.addAll(group.cells());
            pieces.add(group.cells());
        }
        if (pieces.isEmpty()) {
            return;
        }

        // An empty fluid is ordered as a liquid.
        boolean gas = !combined.isEmpty() && combined.getFluid().getFluidType().isLighterThanAir();
        Comparator<List<BlockPos>> ascending = Comparator.comparingInt(TankMultiblock::lowest);
        Comparator<List<BlockPos>> descending = Comparator.comparingInt(TankMultiblock::highest).reversed();
        // Liquids go to the piece with the lowest bottom first; gases go to the piece with the
        // highest top first.
        pieces.sort(gas ? descending : ascending);

        FluidStack remaining = combined.copy();
        for (List<BlockPos> piece : pieces) {
            int capacity = piece.size() * IndustrialTankBlockEntity.cellCapacity();
            // With a cell capacity of 1000 and 7000 to share, a 4-cell piece takes 4000 and a
            // following 6-cell piece takes 3000. Fluid beyond the pieces' total capacity is not
            // placed anywhere.
            int amount = Math.min(remaining.getAmount(), capacity);
            // Once remaining reaches zero, later pieces are re-formed empty.
            FluidStack share = amount <= 0 ? FluidStack.EMPTY : remaining.copy();
            if (!share.isEmpty()) {
                share.setAmount(amount);
                remaining.shrink(amount);
            }
            // One windowed cell windows the whole piece.
            boolean window = false;
            for (BlockPos cell : piece) {
                window |= level.getBlockState(cell).getValue(IndustrialTankBlock.WINDOW);
            }
            apply(level, piece, share, window);
        }
    }

    /** Flips the glass window over the entire tank. */
    public static void toggleWindows(Level level, BlockPos pos) {
        Group group = collect(level, List.of(pos), Set.of());
        // The target comes from the cell at pos, and every cell is set to it rather than each
        // being flipped.
        boolean toOpen = !level.getBlockState(pos).getValue(IndustrialTankBlock.WINDOW);
        for (BlockPos cell : group.cells()) {
            setWindow(level, cell, toOpen);
        }
    }

    /**
     * Writes windows and member links onto a group, then configures the
     * controller with the group's size, layers and fluid.
     */
    private static void apply(Level level, List<BlockPos> cells, FluidStack fluid, boolean window) {
        BlockPos head = controllerOf(cells);
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (BlockPos cell : cells) {
            minY = Math.min(minY, cell.getY());
            maxY = Math.max(maxY, cell.getY());
        }
        // One entry per layer, indexed by y minus minY. For example, 4 cells at y 64 and 4 cells
        // at y 65 give {4,4}.
        int[] heightMap = new int[maxY - minY + 1];

        for (BlockPos cell : cells) {
            heightMap[cell.getY() - minY]++;
            setWindow(level, cell, window);
            // The head never becomes a member. It is configured last, after every member has been
            // linked to it.
            if (cell.equals(head)) {
                continue;
            }
            if (level.getBlockEntity(cell) instanceof IndustrialTankBlockEntity member) {
                member.becomeMember(head);
            }
        }
        if (level.getBlockEntity(head) instanceof IndustrialTankBlockEntity anchor) {
            anchor.configureController(cells.size(), minY, heightMap, fluid);
        }
    }

    /** Only writes the block state when the window value actually changes. */
    private static void setWindow(Level level, BlockPos pos, boolean window) {
        BlockState state = level.getBlockState(pos);
        if (state.getValue(IndustrialTankBlock.WINDOW) == window) {
            return;
        }
        // Only block states that actually change are written, and clients are synced without
        // notifying neighbours.
        level.setBlock(pos, state.setValue(IndustrialTankBlock.WINDOW, window), STATE_FLAGS);
    }

    /** Combines fluids of a group; mixed ones keep the bigger. */
    private static FluidStack merge(FluidStack left, FluidStack right) {
        if (right.isEmpty()) {
            return left;
        }
        if (left.isEmpty()) {
            return right.copy();
        }
        if (FluidStack.isSameFluidSameComponents(left, right)) {
            FluidStack sum = left.copy();
            sum.grow(right.getAmount());
            return sum;
        }
        // On a tie, left is kept.
        return right.getAmount() > left.getAmount() ? right.copy() : left;
    }

    private static BlockPos controllerOf(List<BlockPos> cells) {
        // Throws on an empty list; the groups passed here always contain their start cell.
        return cells.stream().min(CONTROLLER_ORDER).orElseThrow(() -> new IllegalStateException("empty tank group"));
    }

    private static int lowest(List<BlockPos> piece) {
        int bottom = Integer.MAX_VALUE;
        for (BlockPos cell : piece) {
            bottom = Math.min(bottom, cell.getY());
        }
        // An empty piece sorts as 0.
        return bottom == Integer.MAX_VALUE ? 0 : bottom;
    }

    /** Controller order: lowest y, then x, then z. */
    private static final Comparator<BlockPos> CONTROLLER_ORDER = Comparator
        .comparingInt(BlockPos::getY)
        .thenComparingInt(BlockPos::getX)
        .thenComparingInt(BlockPos::getZ);

    private static int highest(List<BlockPos> piece) {
        int top = Integer.MIN_VALUE;
        for (BlockPos cell : piece) {
            top = Math.max(top, cell.getY());
        }
        return top == Integer.MIN_VALUE ? 0 : top;
    }

    /** A connected set of tank cells plus whether every neighbour was loaded. */
    public record Group(List<BlockPos> cells, boolean complete) {
    }

    /**
     * Result of checkPlacement.
     */
    public enum Fit {
        OK,
        TOO_BIG,
        MIXED_FLUIDS
    }

    private static final int STATE_FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;
}
