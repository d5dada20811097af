/*
 * Checks that Create's mechanical press keeps working on blocks carried by a moving Sable train
 * car. The test builds a depot, a stone column and a press in the car's embedded level and sets
 * the press spinning. The rider then puts an iron ingot on the depot, and the train is driven for
 * twenty ticks while the rider is held on top of the column. Finally it asserts that the depot
 * holds an iron shovel and that the rider's "factory_on_wheels" advancement is done. The finally
 * block always removes the rider and the saved train, so a failed assertion leaves no train behind
 * on the shared test server.
 */
package com.rallarel.loconautics.compat.create.recipe;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.ItemUseFixtures;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class SequencedAssemblyOnCarTest {
    /**
     * The same Z goes to savedTrain and to removeSavedTrain; both calls must get it for cleanup to
     * find the train this test made.
     */
    private static final int Z = 530;

    /** A press over a depot on a running car presses an ingot through the stand-in's two-step recipe; its rider earns Factory on Wheels. */
    @Test
    void aPressOnAMovingCarFinishesASequencedAssemblyAndItsRiderEarnsFactoryOnWheels() {
        ServerLevel level = TestServer.level();
        SableTrain train = TrainFixtures.savedTrain("Factory", Z);
        Cabs.Driver rider = Cabs.driver(level);
        try {
            // The car's blocks live in a Sable sub-level, looked up by the car's sub-level id. Its
            // plot gives a level accessor that works in plot-local coordinates, and a center block
            // that maps those coordinates into the server level.
            ServerSubLevel sub = SubLevelContainer.getContainer(level).getSubLevel(train.car().subLevelId());
            var car = sub.getPlot().getEmbeddedLevelAccessor();
            BlockPos center = sub.getPlot().getCenterBlock();
            // A depot on the car's stone, a stone column beside it, and the press on the column two blocks above the depot.
            car.setBlock(new BlockPos(0, 2, 0), AllBlocks.DEPOT.getDefaultState(), 3);
            for (int y = 2; y <= 4; y++)
                car.setBlock(new BlockPos(1, y, 0), Blocks.STONE.defaultBlockState(), 3);
            car.setBlock(new BlockPos(0, 4, 0), AllBlocks.MECHANICAL_PRESS.getDefaultState(), 3);
            // One tick runs before the press's block entity is fetched; the cast below fails if no
            // MechanicalPressBlockEntity stands at center + (0,4,0).
            TestServer.tick(1);
            ((MechanicalPressBlockEntity) level.getBlockEntity(center.offset(0, 4, 0))).setSpeed(64);
            // The ingot goes onto the depot by using it on the depot's top face as the rider,
            // which makes this player the one tied to the crafting.
            ItemUseFixtures.useOn(rider, new ItemStack(Items.IRON_INGOT), center.offset(0, 2, 0), Direction.UP);

            // On each of twenty ticks the speed is set again and the rider is moved to the point
            // above the column, center + (1.5, 5, 0.5) in plot space, passed through the car's
            // current pose. This keeps the rider on the car as it moves in world space.
            for (int i = 0; i < 20; i++) {
                train.setSpeed(0.5);
                Vector3d feet = sub.logicalPose().transformPosition(new Vector3d(center.getX() + 1.5, center.getY() + 5, center.getZ() + .5));
                rider.moveTo(feet.x, feet.y, feet.z, 0, 0);
                TestServer.tick(1);
            }
            // A shovel on the depot shows the ingot went through every pressing step while the car
            // was running.
            assertTrue(((DepotBlockEntity) level.getBlockEntity(center.offset(0, 2, 0))).getHeldItem().is(Items.IRON_SHOVEL));
            // The advancement is fetched by its id from the server's loaded advancements, so the
            // rider's progress is checked against that exact entry.
            AdvancementHolder factory = TestServer.server().getAdvancements().get(ResourceLocation.fromNamespaceAndPath("loconautics", "factory_on_wheels"));
            assertTrue(rider.getAdvancements().getOrStartProgress(factory).isDone());
        } finally {
            rider.leave();
            TrainFixtures.removeSavedTrain(train, Z);
        }
    }
}
