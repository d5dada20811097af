/*
 * Puts a Create mechanical roller on a carriage that Create itself assembles, and checks its
 * paving against stone along the track. The carriage carries a chest with three coal blocks, and
 * the roller's filter is set to coal blocks. The train is driven for a dozen ticks over a stone
 * roadbed. Exactly three roadbed blocks must become coal, the rest stay stone, and the carriage's
 * storage ends empty. A finally block tears down the train, glue, station, track and roadbed
 * whether or not the checks pass.
 */
package com.rallarel.loconautics.compat.create.patch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.glue.SuperGlueEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.items.IItemHandler;
import org.junit.jupiter.api.Test;

class RollerOnCreateTrainTest {
    /**
     * Track runs from x 6200 to 6260 at height 64 on row z 110; the roadbed is the row just north,
     * z 109.
     */
    private static final int X0 = 6200, X1 = 6260, Y = 64, Z = 110;

    /**
     * A roller glued to a Create-assembled carriage lays coal blocks from the carriage's chest in place
     * of the stone in its way, one block each; once the chest is empty it leaves the stone as it is.
     */
    @Test
    void aRollerOnAMovingCreateTrainPavesOverTheStoneInItsWayFromTheCarriagesChest() {
        ServerLevel level = TestServer.level();
        BlockPos stationPos = new BlockPos(6255, Y, Z + 1);
        BlockPos bogey = new BlockPos(6230, Y + 1, Z);
        TrainFixtures.layTrack(X0, X1, Y, Z);
        StationBlockEntity station = TrainFixtures.assemblingStation(level, stationPos);
        TrainFixtures.bogeyWithStone(level, bogey);
        // The chest stands two above the bogey, on top of the stone block.
        level.setBlock(bogey.above(2), Blocks.CHEST.defaultBlockState(), 3);
        ((ChestBlockEntity) level.getBlockEntity(bogey.above(2))).setItem(0, new ItemStack(Items.COAL_BLOCK, 3));
        // The roller beside the stone, over the roadbed north of the track, paving with coal blocks.
        BlockPos roller = bogey.offset(0, 1, -1);
        // The roller faces east, the way the train is checked to move along the roadbed.
        level.setBlock(roller, AllBlocks.MECHANICAL_ROLLER.getDefaultState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 3);
        // Loading a tag with a Filter entry sets the roller's filter to coal blocks, the block it
        // paves with.
        CompoundTag filter = new CompoundTag();
        filter.put("Filter", new ItemStack(Items.COAL_BLOCK).saveOptional(level.registryAccess()));
        level.getBlockEntity(roller).loadWithComponents(filter, level.registryAccess());
        // The glue spans from the roller's column north of the bogey up to the chest, so roller,
        // stone and chest join one carriage.
        SuperGlueEntity glue = new SuperGlueEntity(level, SuperGlueEntity.span(bogey.offset(0, 0, -1), bogey.above(2)));
        level.addFreshEntity(glue);
        // The roadbed is stone all along.
        for (int x = X0 + 5; x < X1 - 5; x++)
            level.setBlock(new BlockPos(x, Y, Z - 1), Blocks.STONE.defaultBlockState(), 3);
        // A driver stands beside the train during the run and leaves in the finally block.
        Cabs.Driver watcher = Cabs.driver(level);
        watcher.moveTo(bogey.getX(), Y + 1, Z + 4, 0, 0);
        Train train = null;
        try {
            station.assemble(UUID.randomUUID());
            // A null last exception means assembly succeeded.
            assertNull(station.getLastAssemblyException());
            // Picks the single-carriage train with a graph standing at this station, so other
            // trains in the shared world are ignored.
            train = Create.RAILWAYS.trains.values().stream()
                    .filter(t -> t.carriages.size() == 1 && t.graph != null && t.currentStation != null
                            && t.currentStation.equals(station.getStation().id))
                    .findFirst().orElseThrow();
            for (int i = 0; i < 12; i++) {
                // The speed is set again before every tick, so all twelve ticks run at 0.5.
                train.speed = 0.5;
                TestServer.tick(1);
            }
            // The whole row from X0 to X1 is counted, wider than the stone stretch.
            int paved = 0, stone = 0;
            for (int x = X0; x <= X1; x++) {
                BlockState roadbed = level.getBlockState(new BlockPos(x, Y, Z - 1));
                if (roadbed.is(Blocks.COAL_BLOCK)) paved++;
                if (roadbed.is(Blocks.STONE)) stone++;
            }
            // Three coal blocks in the chest give exactly three paved blocks.
            assertEquals(3, paved);
            // The stone ran from x 6205 to 6254, 50 blocks (X1 - X0 - 10). With 3 paved, 47 must
            // still be stone, so no block was broken without being replaced.
            assertEquals(X1 - X0 - 10 - paved, stone, "the stone beyond is neither paved nor broken");
            IItemHandler storage = train.carriages.getFirst().storage.getAllItems();
            for (int slot = 0; slot < storage.getSlots(); slot++)
                assertTrue(storage.getStackInSlot(slot).isEmpty());
        } finally {
            watcher.leave();
            glue.remove(Entity.RemovalReason.DISCARDED);
            TrainFixtures.removeCreateTrain(train);
            level.setBlock(stationPos, Blocks.AIR.defaultBlockState(), 3);
            // The roadbed row is cleared back to air across its full length, paved or not.
            TrainFixtures.clearTrackRow(null, X0, X1, Y, Z);
            for (int x = X0; x <= X1; x++)
                level.setBlock(new BlockPos(x, Y, Z - 1), Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
