/*
 * Checks that PloughWorldActor's static maps, read through reflection, lose a sub-level's entries
 * as soon as that sub-level is removed from its container. The first test assembles one plough
 * with stone above it and checks that its sub-level id appears in known after a tick and is gone
 * after removal. The second builds two rows of eight ploughs one at a time, attributes the
 * lastCenter keys that appear after each tick to the row just built, removes one row's sub-level
 * and checks that only its keys vanish.
 */
package com.rallarel.loconautics.compat.create.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.simibubi.create.AllBlocks;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PloughCacheTest {

    @Test
    void aRemovedSubLevelsPloughCacheIsDropped() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        BlockPos plough = new BlockPos(7200, 80, 1470);
        level.setBlock(plough, AllBlocks.MECHANICAL_PLOUGH.getDefaultState(), 3);
        // The stone is part of the body, so the bounding box spans from the plough's y to y + 1.
        level.setBlock(plough.above(), Blocks.STONE.defaultBlockState(), 3);
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, plough, List.of(plough, plough.above()),
                new BoundingBox3i(plough.getX(), plough.getY(), plough.getZ(), plough.getX(), plough.getY() + 1, plough.getZ()));
        Field known = PloughWorldActor.class.getDeclaredField("known");
        known.setAccessible(true);
        // get(null) reads the static field and returns the map itself, so later checks see every
        // change the actor makes.
        Map<?, ?> cache = (Map<?, ?>) known.get(null);

        // Entries are added during a tick, so one tick has to pass before the lookup.
        TestServer.tick(1);
        assertTrue(cache.containsKey(sub.getUniqueId()), "the physics tick found the sub-level's plough");
        SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        // No tick runs between removal and this check, so removing the sub-level alone must drop
        // the entry.
        assertFalse(cache.containsKey(sub.getUniqueId()));
    }

    /**
     * Two bodies, each carrying a row of eight ploughs: when one is removed, the motion cache loses
     * exactly its ploughs' entries and keeps every one of the other body's.
     */
    @Test
    void removingOneSubLevelDropsOnlyItsPloughsFromTheMotionCache() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        Field field = PloughWorldActor.class.getDeclaredField("lastCenter");
        field.setAccessible(true);
        Map<?, ?> lastCenter = (Map<?, ?>) field.get(null);

        // Keys left from earlier tests are recorded so they are never counted as this test's
        // ploughs.
        Set<Object> seen = new HashSet<>(lastCenter.keySet());
        ServerSubLevel kept = ploughRow(level, new BlockPos(7210, 80, 1470));
        TestServer.tick(1);
        Set<Object> keptKeys = new HashSet<>(lastCenter.keySet());
        // Only the keys new after the first row's tick remain, one per plough.
        keptKeys.removeAll(seen);
        // Marking them seen keeps them out of the second row's difference.
        seen.addAll(keptKeys);
        // Ten blocks further along x, a separate body.
        ServerSubLevel removed = ploughRow(level, new BlockPos(7220, 80, 1470));
        try {
            TestServer.tick(1);
            Set<Object> removedKeys = new HashSet<>(lastCenter.keySet());
            removedKeys.removeAll(seen);
            assertEquals(8, keptKeys.size(), "each plough of the first body was seen");
            assertEquals(8, removedKeys.size(), "each plough of the second body was seen");

            SubLevelContainer.getContainer(level).removeSubLevel(removed, SubLevelRemovalReason.REMOVED);
            // A copy, so narrowing it below leaves the live map untouched.
            Set<Object> left = new HashSet<>(lastCenter.keySet());
            assertTrue(left.containsAll(keptKeys), "the body still running keeps its ploughs' last centres");
            // Whatever survives this intersection is a removed plough still in the cache, so it
            // must be empty.
            left.retainAll(removedKeys);
            assertEquals(Set.of(), left, "the removed body's ploughs are forgotten");
        } finally {
            // The kept body is removed even if an assertion failed.
            SubLevelContainer.getContainer(level).removeSubLevel(kept, SubLevelRemovalReason.REMOVED);
        }
    }

    /** A body of eight ploughs side by side along z from start. */
    private static ServerSubLevel ploughRow(ServerLevel level, BlockPos start) {
        List<BlockPos> row = new ArrayList<>();
        // Positions run from start to start + 7 along z.
        for (int i = 0; i < 8; i++) {
            row.add(start.offset(0, 0, i));
            level.setBlock(start.offset(0, 0, i), AllBlocks.MECHANICAL_PLOUGH.getDefaultState(), 3);
        }
        // The box's z range of start to start + 7 covers all eight ploughs and nothing else.
        return SubLevelAssemblyHelper.assembleBlocks(level, start, row,
                new BoundingBox3i(start.getX(), start.getY(), start.getZ(), start.getX(), start.getY(), start.getZ() + 7));
    }
}
