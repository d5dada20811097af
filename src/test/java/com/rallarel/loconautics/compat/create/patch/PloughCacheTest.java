/*
 * Checks that a Create plough carried on a sub-level gets an entry in a static cache, and that the
 * entry goes when the sub-level is removed. A plough and the stone above it are assembled into a
 * sub-level. One tick later the cache must hold the sub-level's id. After the sub-level is
 * removed, the id must be gone.
 */
package com.rallarel.loconautics.compat.create.patch;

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
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PloughCacheTest {

    @Test
    void aRemovedSubLevelsPloughCacheIsDropped() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        // A position far from the other tests' blocks.
        BlockPos plough = new BlockPos(7200, 80, 1470);
        level.setBlock(plough, AllBlocks.MECHANICAL_PLOUGH.getDefaultState(), 3);
        level.setBlock(plough.above(), Blocks.STONE.defaultBlockState(), 3);
        // The bounding box is one column two blocks high, exactly the plough and the stone above
        // it.
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, plough, List.of(plough, plough.above()),
                new BoundingBox3i(plough.getX(), plough.getY(), plough.getZ(), plough.getX(), plough.getY() + 1, plough.getZ()));
        // The cache is read by reflection; get(null) works only because the field is static.
        Field known = PloughWorldActor.class.getDeclaredField("known");
        known.setAccessible(true);
        Map<?, ?> cache = (Map<?, ?>) known.get(null);

        // One tick lets the physics tick find the plough and fill the cache.
        TestServer.tick(1);
        assertTrue(cache.containsKey(sub.getUniqueId()), "the physics tick found the sub-level's plough");
        // Removal alone must drop the entry; no further tick runs before the check.
        SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        assertFalse(cache.containsKey(sub.getUniqueId()));
    }
}
