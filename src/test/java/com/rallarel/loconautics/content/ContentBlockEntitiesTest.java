/*
 * Round-trips eight block entities through save and load. Each block is placed in the shared test
 * level, its entity is checked for the expected class and left to tick, then it is saved to NBT.
 * The tag is loaded into a fresh entity of the same type and saved again, and equal tags show that
 * loading restores everything saving writes. Blocks are placed one at a time at spaced x positions
 * and cleared to air after each check.
 */
package com.rallarel.loconautics.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.barrel.BarrelConnectorBlockEntity;
import com.rallarel.loconautics.content.dashboard.DashboardBlockEntity;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.content.turntablebearing.TurntableBearingBlockEntity;
import com.rallarel.loconautics.content.turntablebearing.TurntablePlateBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

/** The blocks whose classes were missing: each is set in the level, ticks, and keeps its state through save and load. */
class ContentBlockEntitiesTest {

    @Test
    void eachBlockIsSetTicksAndKeepsItsStateThroughSaveAndLoad() {
        ServerLevel level = TestServer.level();
        // Map.of has no fixed iteration order, so the x each block gets may vary between runs;
        // nothing in the loop depends on which block comes first.
        Map<Block, Class<? extends BlockEntity>> blocks = Map.of(
                AnalogControllerBlocks.CONTROLLERS.get(DyeColor.RED).get(), AnalogControllerBlockEntity.class,
                LoconauticsRegistries.BEARING_AXLE.get(), BearingAxleBlockEntity.class,
                LoconauticsRegistries.TRANSMISSION.get(), TransmissionBlockEntity.class,
                LoconauticsRegistries.TURNTABLE_BEARING.get(), TurntableBearingBlockEntity.class,
                LoconauticsRegistries.TURNTABLE_PLATE.get(), TurntablePlateBlockEntity.class,
                LoconauticsRegistries.HOSE_NOZZLE.get(), HoseNozzleBlockEntity.class,
                BoilerBlocks.BARREL_PIPE_CONNECTOR.get(), BarrelConnectorBlockEntity.class,
                DashboardBlocks.DASHBOARDS.get(DyeColor.RED).get(), DashboardBlockEntity.class);
        // The pre-increment below puts the first block at 8004, then 8008, and so on up to 8032
        // for eight blocks.
        int x = 8000;
        for (Map.Entry<Block, Class<? extends BlockEntity>> e : blocks.entrySet()) {
            BlockPos pos = new BlockPos(x += 4, 70, 20);
            // Flag 3 sends the block update to neighbours and clients, as a normal placement
            // would.
            level.setBlock(pos, e.getKey().defaultBlockState(), 3);
            // assertInstanceOf fails on a missing or wrong entity and otherwise returns it cast to
            // the expected class.
            BlockEntity be = assertInstanceOf(e.getValue(), level.getBlockEntity(pos));
            // Three ticks let the entity run its tick logic first, so any state written while
            // ticking is part of the round trip.
            TestServer.tick(3);
            CompoundTag saved = be.saveWithoutMetadata(level.registryAccess());
            // A new entity built from the same type and state, so values the placed entity already
            // holds cannot hide a field that loading fails to read.
            BlockEntity copy = be.getType().create(pos, be.getBlockState());
            copy.loadWithComponents(saved, level.registryAccess());
            // Comparing whole saved tags covers whatever each entity writes; the class name in the
            // message tells which one failed.
            assertEquals(saved, copy.saveWithoutMetadata(level.registryAccess()), e.getValue().getSimpleName());
            // Clearing the block removes its entity before the next block goes in.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
