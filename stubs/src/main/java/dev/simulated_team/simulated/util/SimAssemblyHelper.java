// Stand-in for Simulated: dev.simulated_team.simulated.util.SimAssemblyHelper, assembles blocks into a sub-level and puts them back.
package dev.simulated_team.simulated.util;

import com.simibubi.create.content.contraptions.AssemblyException;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class SimAssemblyHelper {
    /** At most this many blocks go into one sub-level. */
    private static final int MAX_BLOCKS = 4096;

    /** The new sub-level, and the offset from a block's world position to its position in the plot. */
    public record AssemblyResult(SubLevel subLevel, BlockPos offset) {
    }

    private SimAssemblyHelper() {
    }

    /** Assembles every block touching start (face to face, never the assembling block itself) into a new sub-level. */
    public static AssemblyResult assembleFromSingleBlock(Level level, BlockPos assembler, BlockPos start, boolean includeAssembler, boolean playSound)
            throws AssemblyException {
        if (!(level instanceof ServerLevel serverLevel) || level.getBlockState(start).isAir()) {
            throw AssemblyException.unmovableBlock(start, level.getBlockState(start));
        }
        Set<BlockPos> found = new LinkedHashSet<>();
        Deque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start.immutable());
        found.add(start.immutable());
        while (!queue.isEmpty() && found.size() < MAX_BLOCKS) {
            BlockPos pos = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos next = pos.relative(d);
                if ((!includeAssembler && next.equals(assembler)) || found.contains(next) || level.getBlockState(next).isAir()) continue;
                found.add(next);
                queue.add(next);
            }
        }
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : found) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            minZ = Math.min(minZ, p.getZ());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
            maxZ = Math.max(maxZ, p.getZ());
        }
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(serverLevel, start, found, new BoundingBox3i(minX, minY, minZ, maxX, maxY, maxZ));
        if (sub == null) throw AssemblyException.unmovableBlock(start, level.getBlockState(start));
        return new AssemblyResult(sub, sub.getPlot().getCenterBlock().subtract(start));
    }

    /** Turns an offset about the Y axis. */
    private static BlockPos rotate(BlockPos offset, Rotation rotation) {
        return switch (rotation) {
            case NONE -> offset;
            case CLOCKWISE_90 -> new BlockPos(-offset.getZ(), offset.getY(), offset.getX());
            case CLOCKWISE_180 -> new BlockPos(-offset.getX(), offset.getY(), -offset.getZ());
            case COUNTERCLOCKWISE_90 -> new BlockPos(offset.getZ(), offset.getY(), -offset.getX());
        };
    }

    /**
     * Puts the sub-level's blocks back into the level so subLevelAnchor lands on disassemblyGoal. The emptied sub-level is
     * removed by its heat map on the next tick, after whatever runs once the blocks have moved.
     */
    public static void disassembleSubLevel(Level level, SubLevel toDisassemble, BlockPos subLevelAnchor, BlockPos disassemblyGoal,
            Rotation rotation, boolean playSound) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        BoundingBox3ic box = toDisassemble.getPlot().getBoundingBox();
        List<BlockPos> moved = new ArrayList<>();
        if (box.volume() > 0) {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                BlockState state = serverLevel.getBlockState(pos);
                if (state.isAir()) continue;
                BlockPos target = disassemblyGoal.offset(rotate(pos.subtract(subLevelAnchor), rotation));
                BlockEntity be = serverLevel.getBlockEntity(pos);
                CompoundTag tag = be == null ? null : be.saveWithoutMetadata(serverLevel.registryAccess());
                BlockState rotated = state.rotate(rotation);
                serverLevel.setBlock(target, rotated, 3);
                if (tag != null) {
                    BlockEntity copy = serverLevel.getBlockEntity(target);
                    if (copy != null) copy.loadWithComponents(tag, serverLevel.registryAccess());
                }
                moved.add(pos.immutable());
            }
        }
        for (BlockPos pos : moved) {
            serverLevel.removeBlockEntity(pos);
            serverLevel.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(serverLevel);
        if (container != null && toDisassemble instanceof ServerSubLevel server) container.getHeatMapManager().onBlockRemoved(server);
    }
}
