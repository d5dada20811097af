/*
 * Checks that water fed into a hose connector's link sink flows on into the pipe beneath it. A
 * fake player places the connector on the top face of a stone block, and the stone is then swapped
 * for a vertical pipe standing on a tank. Exactly 100 units of water are filled through the
 * connector, and after one tick the pipe's update tag must list two water flows, only the top one
 * inbound. The tank, pipe and connector are cleared at the end.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.hose.link.HoseConnectorBlockEntity;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

class HoseFluidFlowTest {
    /**
     * Every test instance reads the shared server level from TestServer, so the block positions
     * below are absolute world coordinates.
     */
    private final ServerLevel level = TestServer.level();

    @Test
    void waterFedThroughAConnectorFlowsInTheUnpressurisedPipeBehindIt() {
        BlockPos stone = new BlockPos(8320, 64, 0);
        // Flag 3 asks Minecraft both to update neighbours and to send the change to clients.
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "plumber"));
        ItemStack stack = new ItemStack(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false));
        // the plate rests on a pipe running down into a tank
        level.setBlock(stone.below(), IndustrialBlocks.TANK.get().defaultBlockState(), 3);
        // The pipe replaces the stone only after the connector stands on it, so the connector ends
        // up resting on the top end of the pipe.
        level.setBlock(stone, IndustrialBlocks.PIPE.get().getAxisState(Direction.Axis.Y), 3);

        HoseConnectorBlockEntity connector = (HoseConnectorBlockEntity) level.getBlockEntity(stone.above());
        // With EXECUTE, fill returns the amount actually taken, so all 100 must be accepted for
        // the test to go on.
        assertEquals(100, connector.linkSink().fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE));
        TestServer.tick(1);

        // getList with TAG_COMPOUND only yields compound entries, which is why each element can be
        // cast below.
        ListTag flows = level.getBlockEntity(stone).getUpdateTag(level.registryAccess()).getList("Flows", Tag.TAG_COMPOUND);
        // Two flows are expected: one entering at the pipe's top from the connector and one
        // leaving at its bottom into the tank.
        assertEquals(2, flows.size());
        for (Tag t : flows) {
            CompoundTag flow = (CompoundTag) t;
            // Inbound must be true exactly when Side is "up", so the down flow has to be outbound.
            assertEquals(flow.getString("Side").equals("up"), flow.getBoolean("Inbound"));
            assertTrue(flow.getCompound("Fluid").getString("id").endsWith("water"));
        }
        // The two corners span the tank, the pipe and the connector.
        ItemUseFixtures.clearBlocks(stone.below(), stone.above());
    }
}
