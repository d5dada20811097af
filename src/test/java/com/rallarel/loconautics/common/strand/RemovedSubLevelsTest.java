package com.rallarel.loconautics.common.strand;

import static com.rallarel.loconautics.ItemUseFixtures.fakePlayer;
import static com.rallarel.loconautics.ItemUseFixtures.useOn;
import static com.rallarel.loconautics.StrandFixtures.knuckle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.steelcable.SteelCableHolder;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RemovedSubLevelsTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = fakePlayer("assembler");

    /** A cable from a world knuckle to a knuckle (with its support) assembled into a sub-level. */
    private SteelCableStrand cableToSubLevel(int x, ServerSubLevel[] out) {
        BlockPos a = knuckle(player, x, 30);
        BlockPos b = knuckle(player, x + 4, 30);
        BlockPos stone = b.relative(Direction.NORTH);
        ServerSubLevel sub = SubLevelAssemblyHelper.assembleBlocks(level, b, List.of(b, stone),
                new BoundingBox3i(b.getX(), b.getY(), stone.getZ(), b.getX(), b.getY(), b.getZ()));
        out[0] = sub;
        BlockPos onSub = sub.getPlot().getCenterBlock();
        ItemStack cable = new ItemStack(LoconauticsRegistries.STEEL_CABLE.get());
        useOn(player, cable, a, Direction.UP);
        useOn(player, cable, onSub, Direction.UP);
        SteelCableStrand strand = SteelCableStrandManager.get(level).all().stream()
                .filter(s -> s.localA.equals(a) || s.localB.equals(a)).findFirst().orElseThrow();
        assertEquals(sub.getUniqueId(), strand.subA != null ? strand.subA : strand.subB);
        TestServer.tick(2);
        return strand;
    }

    @AfterEach
    void clear() {
        for (int x = 4600; x < 4620; x++) {
            level.setBlock(new BlockPos(x, 64, 30), Blocks.AIR.defaultBlockState(), 3);
            level.setBlock(new BlockPos(x, 64, 31), Blocks.AIR.defaultBlockState(), 3);
        }
        level.getEntitiesOfClass(ItemEntity.class, new AABB(4590, 55, 20, 4630, 75, 40), e -> true)
                .forEach(ItemEntity::discard);
        TestServer.tick(1);
    }

    @Test
    void aCableSnapsWhenItsSubLevelIsRemovedButWaitsWhenItIsUnloaded() {
        ServerSubLevel[] subs = new ServerSubLevel[2];
        SteelCableStrand waiting = cableToSubLevel(4600, subs);
        SubLevelContainer.getContainer(level).removeSubLevel(subs[0], SubLevelRemovalReason.UNLOADED);
        TestServer.tick(2);
        assertNotNull(SteelCableStrandManager.get(level).get(waiting.id));

        ServerSubLevel[] removed = new ServerSubLevel[1];
        SteelCableStrand gone = cableToSubLevel(4610, removed);
        SubLevelContainer.getContainer(level).removeSubLevel(removed[0], SubLevelRemovalReason.REMOVED);
        TestServer.tick(1);
        assertNull(SteelCableStrandManager.get(level).get(gone.id));
        BlockPos worldEnd = gone.subA == null ? gone.localA : gone.localB;
        assertTrue(((SteelCableHolder) level.getBlockEntity(worldEnd)).canAttachStrand());
        assertEquals(1, level.getEntitiesOfClass(ItemEntity.class, new AABB(4600, 55, 20, 4630, 75, 40),
                e -> e.getItem().is(LoconauticsRegistries.STEEL_CABLE.get())).size());
        SteelCableStrandManager.get(level).remove(waiting.id);
        subs[0].getPlot().destroyAllBlocks();
    }
}
