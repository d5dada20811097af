// Stand-in for Sable: dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester.HarvesterTicker, runs Create's harvesters that ride sub-levels and drops their items.
package dev.ryanhcode.sable.neoforge.mixinhelper.compatibility.create.harvester;

import com.simibubi.create.api.behaviour.movement.MovementBehaviour;
import com.simibubi.create.content.contraptions.actors.harvester.HarvesterMovementBehaviour;
import com.simibubi.create.content.contraptions.behaviour.MovementContext;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class HarvesterTicker {
    /** Create's harvester, run without a contraption: what it reaps goes through {@link #dropItem}. */
    private static final HarvesterMovementBehaviour HARVESTER = new HarvesterMovementBehaviour() {
        @Override
        public void dropItem(MovementContext context, ItemStack stack) {
            HarvesterTicker.dropItem(context.world, stack, context.localPos);
        }
    };
    /** The world block each harvester of a sub-level last visited, by its plot position. */
    private static final Map<SubLevel, Map<BlockPos, BlockPos>> VISITED = new WeakHashMap<>();

    private HarvesterTicker() {
    }

    /** Each harvester on a sub-level visits the world block ahead of it whenever that block changes. */
    public static void tick(ServerSubLevelContainer container) {
        for (ServerSubLevel sub : container.getAllSubLevels()) {
            BoundingBox3ic box = sub.getPlot().getBoundingBox();
            if (sub.isRemoved() || box.volume() <= 0) continue;
            Map<BlockPos, BlockPos> visited = VISITED.computeIfAbsent(sub, s -> new HashMap<>());
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(box.minX(), box.minY(), box.minZ()), new BlockPos(box.maxX(), box.maxY(), box.maxZ()))) {
                BlockState state = sub.getLevel().getBlockState(pos);
                if (!(MovementBehaviour.REGISTRY.get(state) instanceof HarvesterMovementBehaviour)) continue;
                Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
                Vec3 ahead = sub.logicalPose().transformPosition(Vec3.atCenterOf(pos.relative(facing)));
                BlockPos target = BlockPos.containing(ahead);
                if (target.equals(visited.put(pos.immutable(), target))) continue;
                MovementContext context = new MovementContext();
                context.world = sub.getLevel();
                context.state = state;
                context.localPos = pos.immutable();
                HARVESTER.visitNewPosition(context, target);
            }
        }
    }

    /** Drops a harvester's item in the world where the harvester is. */
    public static void dropItem(Level level, ItemStack stack, BlockPos harvesterPos) {
        Block.popResource(level, BlockPos.containing(Sable.HELPER.projectOutOfSubLevel(level, Vec3.atCenterOf(harvesterPos))), stack);
    }
}
