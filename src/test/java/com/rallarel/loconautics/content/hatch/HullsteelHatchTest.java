/*
 * Builds a small boiler in the shared test level: a firebox, a dyed body north of it, and a fluid
 * hatch from the hullsteel namespace opened on top of the body. The test waits for the firebox
 * controller to take the hatch as its water inlet, then assembles a hose nozzle into its own
 * sub-level and teleports it onto the hatch's dock point. From there it checks docking, the lid
 * being held open, water flowing into the boiler tank, and redstone undocking. The steps must run
 * in this order: the injector must be chosen before the hatch's water source is read, and the
 * nozzle must be docked before water is pushed. The finally block removes the sub-level, clears
 * the build box and discards dropped items.
 */
package com.rallarel.loconautics.content.hatch;

import static com.rallarel.loconautics.ItemUseFixtures.clearBlocks;
import static com.rallarel.loconautics.ItemUseFixtures.fakePlayerLookingNorth;
import static com.rallarel.loconautics.ItemUseFixtures.useOnFace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.SubLevelAssemblyUtil;
import com.rallarel.loconautics.common.dock.IDockable;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.firebox.FireboxBlockEntity;
import com.rallarel.loconautics.content.hose.nozzle.HoseNozzleBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A Hullsteel fluid hatch on a boiler is its water inlet: a hose nozzle docks on it, and redstone sends the nozzle off. */
class HullsteelHatchTest {
    /**
     * Taken once when the class loads; it is the same shared server level that TestServer.level()
     * hands to every test.
     */
    private static final ServerLevel LEVEL = TestServer.level();

    @Test
    void aNozzleDocksOnAnOpenHullsteelHatchOnABoilerAndRedstoneSendsItOff() {
        FakePlayer p = fakePlayerLookingNorth("plumber", 1160, 65, 0);
        // The body is one block north of the firebox, and the hatch sits directly on top of the
        // body.
        BlockPos fire = new BlockPos(1160, 64, 20), body = fire.relative(Direction.NORTH), hatchPos = body.above();
        BlockPos nozzlePos = hatchPos.relative(Direction.EAST, 5);
        useOnFace(p, new ItemStack(BoilerBlocks.FIREBOX_ITEM.get()), fire, Direction.UP);
        useOnFace(p, new ItemStack(BoilerBlocks.dyedBody(BoilerBlocks.BODY_TAB_KIND, BoilerBlocks.BODY_TAB_COLOR)), body, Direction.UP);
        // The hatch is looked up by registry name and placed on the body's top face, so it lands
        // at hatchPos.
        useOnFace(p, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("hullsteel", "fluid_hatch_red"))),
                body, Direction.UP);
        // An empty-hand use opens the hatch lid before anything docks.
        useOnFace(p, ItemStack.EMPTY, hatchPos, Direction.UP);
        // The wait lets the controller form its structure before it is read.
        TestServer.tick(21);
        FireboxBlockEntity controller = (FireboxBlockEntity) LEVEL.getBlockEntity(fire);
        assertEquals(hatchPos, controller.getStructure().injectorPos(), "the hatch is the boiler's water inlet");

        // Flag 3 sends a block update and syncs clients.
        LEVEL.setBlock(nozzlePos, LoconauticsRegistries.HOSE_NOZZLE.get().defaultBlockState(), 3);
        // A one-block box holding only the nozzle is assembled into a new sub-level; afterwards
        // its block entity sits at the plot's centre block, which is why it is read there and not
        // at nozzlePos.
        ServerSubLevel nozzleBody = SubLevelAssemblyUtil.assemble(LEVEL, nozzlePos, Set.of(nozzlePos),
                new BoundingBox3i(nozzlePos.getX(), nozzlePos.getY(), nozzlePos.getZ(), nozzlePos.getX(), nozzlePos.getY(), nozzlePos.getZ()));
        HoseNozzleBlockEntity nozzle = (HoseNozzleBlockEntity) LEVEL.getBlockEntity(nozzleBody.getPlot().getCenterBlock());
        try {
            // Carry the nozzle's centre onto the open hatch's dock point.
            Vec3 dock = ((IDockable) HullsteelSocketBridge.waterSource(LEVEL.getBlockEntity(hatchPos))).getDockPoint();
            Vector3d centre = SubLevelData.worldOf(nozzleBody, nozzle.getGrabCenter());
            // Adds the gap from the nozzle's current world grab centre to the dock point onto the
            // sub-level's position. Example: a centre 5 blocks east of the dock gives dx = -5, so
            // after the move the centre sits on the dock, with orientation kept.
            Vector3d to = SubLevelData.position(nozzleBody).add(dock.x - centre.x, dock.y - centre.y, dock.z - centre.z);
            SubLevelContainer.getContainer(LEVEL).physicsSystem().getPipeline().teleport(nozzleBody, to,
                    new Quaterniond(nozzleBody.logicalPose().orientation()));
            TestServer.tick(2);
            assertTrue(nozzle.isDocked(), "the hatch seats the nozzle");
            // This click would normally close the lid; it stays open only because the docked
            // nozzle holds it.
            useOnFace(p, ItemStack.EMPTY, hatchPos, Direction.UP);
            assertTrue(LEVEL.getBlockState(hatchPos).getValue(BlockStateProperties.OPEN), "the docked nozzle holds the lid open");

            // Water the hose brings to the nozzle goes through the hatch into the boiler.
            int before = controller.getWaterTank().getFluidAmount();
            // Water enters through the nozzle's link sink as a hose would deliver it; a result
            // above zero means some was accepted.
            assertTrue(nozzle.linkSink().fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE) > 0);
            TestServer.tick(1);
            assertTrue(controller.getWaterTank().getFluidAmount() > before, "water reached the boiler");

            // The redstone block sits west of the hatch and powers it.
            LEVEL.setBlock(hatchPos.relative(Direction.WEST), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            TestServer.tick(3);
            assertFalse(nozzle.isDocked(), "a powered hatch sends the nozzle off");
        } finally {
            SubLevelContainer.getContainer(LEVEL).removeSubLevel(nozzleBody, SubLevelRemovalReason.REMOVED);
            clearBlocks(fire.offset(-2, -1, -3), fire.offset(2, 3, 2));
            // Item drops within 4 blocks of the firebox, such as those left by clearing, are
            // discarded so they don't leak into other tests.
            LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(fire).inflate(4), e -> true).forEach(ItemEntity::discard);
        }
    }
}
