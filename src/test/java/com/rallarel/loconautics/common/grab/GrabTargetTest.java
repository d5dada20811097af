/*
 * Exercises the grab packets against a hose nozzle that has been assembled into a server
 * sub-level, delivering each packet through NetworkRegistry as if the fake player sent it. One
 * test places the nozzle by using its item on stone and checks that a drag packet grabs it, a stop
 * packet releases it, and a grabber who leaves is dropped after one tick. The other docks a nozzle
 * on a fluid hatch by teleporting its sub-level, then checks that an undock packet is ignored from
 * forty blocks away and succeeds from three. clear() removes the player, the sub-level and the
 * stone after each test.
 */
package com.rallarel.loconautics.common.grab;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.hatch.FluidHatchBlock;
import com.rallarel.loconautics.content.hatch.FluidHatchBlockEntity;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.network.packets.attachment.GrabDragPacket;
import com.rallarel.loconautics.network.packets.attachment.GrabStopPacket;
import com.rallarel.loconautics.network.packets.attachment.GrabUndockPacket;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class GrabTargetTest {
    private final ServerLevel level = TestServer.level();
    /**
     * A new player with a random profile id is built per test instance, but it only joins the
     * server once a test calls placeNewPlayer.
     */
    private final FakePlayer player = new FakePlayer(level, new GameProfile(UUID.randomUUID(), "grabber"));
    /**
     * Far along x, so these blocks sit apart from the positions the plough tests use.
     */
    private final BlockPos stone = new BlockPos(4900, 64, 0);
    /**
     * Assigned by each test after assembly, so clear() can remove it; it stays null if a test
     * fails before assembling.
     */
    private ServerSubLevel sub;

    @AfterEach
    void clear() {
        TestServer.server().getPlayerList().remove(player);
        player.discard();
        if (sub != null) {
            // Flag 3 notifies neighbours and clients; the plot's centre block is emptied before
            // the sub-level itself is removed.
            level.setBlock(sub.getPlot().getCenterBlock(), Blocks.AIR.defaultBlockState(), 3);
            SubLevelContainer.getContainer(level).removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
        level.setBlock(stone, Blocks.AIR.defaultBlockState(), 3);
    }

    @Test
    void playerDragsANozzleOnItsSubLevelUntilLettingGoOrLeaving() {
        level.setBlock(stone, Blocks.STONE.defaultBlockState(), 3);
        ItemStack item = new ItemStack(LoconauticsRegistries.HOSE_NOZZLE_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, item);
        // Using the item on the stone's top face places the nozzle one block above it, which is
        // why the next line takes stone.above().
        player.gameMode.useItemOn(player, level, item, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(stone), Direction.UP, stone, false));
        BlockPos placed = stone.above();
        // The box has equal min and max corners, so exactly the one placed block is assembled.
        sub = SubLevelAssemblyHelper.assembleBlocks(level, placed, List.of(placed),
                new BoundingBox3i(placed.getX(), placed.getY(), placed.getZ(), placed.getX(), placed.getY(), placed.getZ()));
        // After assembly the nozzle's block entity lives at the plot's centre block, not at its
        // old world position.
        BlockPos local = sub.getPlot().getCenterBlock();
        HoseNozzleBlockEntity nozzle = (HoseNozzleBlockEntity) level.getBlockEntity(local);
        UUID id = sub.getUniqueId();

        // Two blocks along x from the stone, close to the nozzle.
        player.setPos(4902, 64, 0);
        TestServer.server().getPlayerList().placeNewPlayer(player);
        // The packet names the sub-level by its id and the nozzle by its plot position.
        NetworkRegistry.deliver(true, new GrabDragPacket(id, local, 2f, false, new Quaterniond()), player);
        assertTrue(nozzle.isGrabbed());
        // The grab must survive physics ticks while its grabber is still in the level.
        TestServer.tick(2);
        assertTrue(nozzle.isGrabbed());
        NetworkRegistry.deliver(true, new GrabStopPacket(id, local), player);
        assertFalse(nozzle.isGrabbed());

        // a grabber who left the level is dropped on the next physics tick
        NetworkRegistry.deliver(true, new GrabDragPacket(id, local, 2f, false, new Quaterniond()), player);
        assertTrue(nozzle.isGrabbed());
        TestServer.server().getPlayerList().remove(player);
        player.discard();
        TestServer.tick(1);
        assertFalse(nozzle.isGrabbed());
    }

    @Test
    void onlyAPlayerInReachLiftsADockedNozzleOffItsHatch() {
        // The nozzle starts five blocks along z from the hatch, at the same height.
        BlockPos hatchPos = new BlockPos(4950, 100, 0), nozzlePos = hatchPos.offset(0, 0, 5);
        level.setBlock(hatchPos, LoconauticsRegistries.FLUID_HATCH.get().defaultBlockState()
                .setValue(FluidHatchBlock.FACING, Direction.DOWN).setValue(FluidHatchBlock.OPEN, true), 3);
        level.setBlock(nozzlePos, LoconauticsRegistries.HOSE_NOZZLE.get().defaultBlockState(), 3);
        FluidHatchBlockEntity hatch = (FluidHatchBlockEntity) level.getBlockEntity(hatchPos);
        sub = SubLevelAssemblyUtil.assemble(level, nozzlePos, Set.of(nozzlePos),
                new BoundingBox3i(nozzlePos.getX(), nozzlePos.getY(), nozzlePos.getZ(), nozzlePos.getX(), nozzlePos.getY(), nozzlePos.getZ()));
        BlockPos local = sub.getPlot().getCenterBlock();
        HoseNozzleBlockEntity nozzle = (HoseNozzleBlockEntity) level.getBlockEntity(local);
        // The hatch is not covered by clear(), so finally removes it even when an assertion fails.
        try {
            // Carry the nozzle onto the hatch's dock point and wait out the dock's safety lock.
            Vec3 dock = hatch.getDockPoint();
            // The grab centre in world coordinates, where the sub-level currently holds it.
            Vector3d centre = SubLevelData.worldOf(sub, nozzle.getGrabCenter());
            // Moving the sub-level by dock minus centre lands the grab centre on the dock point; a
            // centre five blocks along z from the dock shifts the sub-level by -5 in z.
            Vector3d to = SubLevelData.position(sub).add(dock.x - centre.x, dock.y - centre.y, dock.z - centre.z);
            // The current orientation is passed back so only the position changes.
            SubLevelContainer.getContainer(level).physicsSystem().getPipeline().teleport(sub, to, new Quaterniond(sub.logicalPose().orientation()));
            // Sixty ticks let the dock's safety lock run out, after which canUndock must report
            // true.
            TestServer.tick(60);
            assertTrue(nozzle.canUndock());

            // a player forty blocks off cannot lift it out
            player.setPos(4950, 100, 40);
            TestServer.server().getPlayerList().placeNewPlayer(player);
            NetworkRegistry.deliver(true, new GrabUndockPacket(sub.getUniqueId(), local, 3f), player);
            // The far request changes nothing: still docked, still not held.
            assertTrue(nozzle.isDocked());
            assertFalse(nozzle.isGrabbed());

            // beside the hatch the same request undocks the nozzle into the player's grab
            player.setPos(4950, 100, 3);
            NetworkRegistry.deliver(true, new GrabUndockPacket(sub.getUniqueId(), local, 3f), player);
            assertFalse(nozzle.isDocked());
            assertTrue(nozzle.isGrabbed());
        } finally {
            level.setBlock(hatchPos, Blocks.AIR.defaultBlockState(), 3);
        }
    }
}
