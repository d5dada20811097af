/*
 * Checks that a pump can drive water through a pipe into a hose winch and along its hose to a tank
 * at the far end. place() lays a winch and a hose connector four blocks apart, each on stone. A
 * hose is attached by running the attach packet's handler directly for the fake player. A source
 * tank, a pump and a pipe are then lined up on the winch's fluid input side, and after ticking the
 * tank under the connector must hold water. Each test instance gets its own fake player over the
 * shared level, and the finally block clears the whole build box.
 */
package com.rallarel.loconautics.content.hose.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.rallarel.loconautics.content.industrial.IndustrialTankBlockEntity;
import com.rallarel.loconautics.network.packets.attachment.HoseAttachPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.fluids.pump.PumpBlock;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class PumpedHoseTest {
    private final ServerLevel level = TestServer.level();
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "pumper"));

    /**
     * Overwrites on with stone, then clicks its top face so the item lands on on.above(), which is
     * returned.
     */
    private BlockPos place(Item item, BlockPos on) {
        level.setBlock(on, Blocks.STONE.defaultBlockState(), 3);
        ItemStack stack = new ItemStack(item);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(on), Direction.UP, on, false));
        return on.above();
    }

    /**
     * Replaces whatever is at pos with an industrial tank and returns its fluid handler.
     */
    private IFluidHandler tankAt(BlockPos pos) {
        level.setBlock(pos, IndustrialBlocks.TANK.get().defaultBlockState(), 3);
        return ((IndustrialTankBlockEntity) level.getBlockEntity(pos)).getFluidHandler();
    }

    @Test
    void waterPumpedThroughAPipeIntoAWinchReachesTheHosesFarEnd() {
        BlockPos winch = place(LoconauticsRegistries.HOSE_WINCH_ITEM.get(), new BlockPos(8300, 64, 0));
        BlockPos connector = place(LoconauticsRegistries.HOSE_CONNECTOR_ITEM.get(), new BlockPos(8304, 64, 0));
        // x 8302 is halfway between the winch at 8300 and the connector at 8304.
        player.setPos(8302, 65, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(LoconauticsRegistries.HOSE.get()));
        // Runs the attach packet's handler at once for this player, with the winch at one end and
        // the connector at the other; the middle argument is passed as null.
        NetworkRegistry.deliver(true, new HoseAttachPacket(winch, null, connector), player);
        // The connector's stone base is swapped for a tank, so the hose's far end sits on the tank
        // that should fill.
        IFluidHandler farTank = tankAt(connector.below());

        // source tank, pump pushing toward the winch, then the pipe between pump and winch
        Direction in = ((HoseWinchBlockEntity) level.getBlockEntity(winch)).fluidInputSide();
        IFluidHandler source = tankAt(winch.relative(in, 3));
        source.fill(new FluidStack(Fluids.WATER, 4000), IFluidHandler.FluidAction.EXECUTE);
        BlockPos pump = winch.relative(in, 2);
        // Example: with input side EAST, the pump sits two blocks east and faces WEST, toward the
        // winch.
        level.setBlock(pump, IndustrialBlocks.PUMP.get().defaultBlockState().setValue(PumpBlock.FACING, in.getOpposite()), 3);
        // The pipe's axis matches the chain's axis, so it joins the pump to the winch.
        level.setBlock(winch.relative(in), IndustrialBlocks.PIPE.get().getAxisState(in.getAxis()), 3);
        // Turned as a generator would turn it, once the placed pump has loaded.
        TestServer.tick(1);
        ((PumpBlockEntity) level.getBlockEntity(pump)).setSpeed(256);

        try {
            TestServer.tick(40);
            assertEquals(Fluids.WATER, farTank.getFluidInTank(0).getFluid());
            // A drop below the 4000 mB put in shows the water came from this source, not only that
            // some reached the far tank.
            assertTrue(source.getFluidInTank(0).getAmount() < 4000);
        } finally {
            // The box runs from four blocks west of the winch to one past the connector and from y
            // 60 to 69, covering the build if the input side points west.
            ItemUseFixtures.clearBlocks(new BlockPos(8296, 60, -4), new BlockPos(8305, 69, 4));
        }
    }
}
