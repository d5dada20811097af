/*
 * Checks that a powered sticker on one Sable car welds it to the car next to it, with a joint
 * frame taken from the two cars' poses. Two saved trains are set on rows two blocks apart. An
 * upward-powered sticker facing the back car is placed on the front car. After 45 ticks the back
 * car must be welded into the front car's consist and the sticker's joint must be valid. Its
 * stored orientation and attach points, read by reflection, must match the poses. Both trains are
 * removed in the finally block.
 */
package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;
import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.content.contraptions.chassis.StickerBlockEntity;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Field;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class StickerOnTrainTest {

    /** The sticker's private field: its joint in the physics pipeline, or its frame. */
    private static Object field(StickerBlockEntity sticker, String name) throws ReflectiveOperationException {
        // getDeclaredField only finds fields declared on StickerBlockEntity itself, not inherited
        // ones. setAccessible is needed to read private fields.
        Field field = StickerBlockEntity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(sticker);
    }

    @Test
    void aStickerOnACarWeldsTheCarBesideItWithAFrameFromTheCarsPoses() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        // The two trains sit on rows 460 and 462, and the same rows are passed back to
        // removeSavedTrain.
        SableTrain front = TrainFixtures.savedTrain("Sticky Front", 460);
        SableTrain back = TrainFixtures.savedTrain("Sticky Back", 462);
        try {
            ServerSubLevel car = SubLevelContainer.getContainer(level).getSubLevel(front.car().subLevelId());
            ServerSubLevel other = SubLevelContainer.getContainer(level).getSubLevel(back.car().subLevelId());
            // On the front car, beside its stone and facing the back car's stone, powered from above.
            var blocks = car.getPlot().getEmbeddedLevelAccessor();
            // Positions here are local to the front car's plot. The sticker at (0, 1, 1) faces
            // south, and the redstone block directly above it powers it.
            blocks.setBlock(new BlockPos(0, 1, 1), AllBlocks.STICKER.getDefaultState().setValue(StickerBlock.FACING, Direction.SOUTH), 3);
            blocks.setBlock(new BlockPos(0, 2, 1), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            // The world position is the plot's centre block plus the same local offset.
            StickerBlockEntity sticker = (StickerBlockEntity) level.getBlockEntity(car.getPlot().getCenterBlock().offset(0, 1, 1));

            // A weld between two train bodies is held back until the pair settles, for 40 ticks at most.
            TestServer.tick(45);
            assertTrue(Iterables.contains(TrainConsist.weldedSubLevels(level, car.getUniqueId()), other.getUniqueId()),
                    "the car beside is welded into the consist");
            assertTrue(((PhysicsConstraintHandle) field(sticker, "joint")).isValid());
            // For unit quaternions the conjugate is the inverse, so this is the back car's
            // orientation seen from the front car's frame. It must equal the stored orientation
            // within 1e-9.
            Quaterniond turn = new Quaterniond(car.logicalPose().orientation()).conjugate().mul(other.logicalPose().orientation());
            assertTrue(turn.equals((Quaterniond) field(sticker, "sable$constraintOrientation"), 1e-9));
            // The second attach point is in the back car's frame and the first in the front car's
            // frame. Transformed into world space by their cars' poses, the two must coincide
            // within 1e-9.
            Vector3d attached = other.logicalPose().transformPosition((Vector3d) field(sticker, "sable$constraintPos2"), new Vector3d());
            assertTrue(attached.equals(car.logicalPose().transformPosition((Vector3d) field(sticker, "sable$constraintPos1"), new Vector3d()), 1e-9),
                    "both attach points meet in the world");
        } finally {
            TrainFixtures.removeSavedTrain(front, 460);
            TrainFixtures.removeSavedTrain(back, 462);
        }
    }
}
