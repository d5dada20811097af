package com.rallarel.loconautics.mixin.create;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import com.simibubi.create.content.contraptions.chassis.StickerBlockEntity;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Field;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

class StickerOnTrainTest {

    private static Quaterniond jointTurn(StickerBlockEntity sticker) throws ReflectiveOperationException {
        Field field = StickerBlockEntity.class.getDeclaredField("sable$constraintOrientation");
        field.setAccessible(true);
        return new Quaterniond((Quaterniond) field.get(sticker));
    }

    @Test
    void aStickerWeldBetweenTwoCarsWaitsThenTakesItsFrameFromTheCarsPoses() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        SableTrain front = TrainFixtures.savedTrain("Sticky Front", 460);
        SableTrain back = TrainFixtures.savedTrain("Sticky Back", 462);
        try {
            ServerSubLevel car = SubLevelContainer.getContainer(level).getSubLevel(front.car().subLevelId());
            ServerSubLevel other = SubLevelContainer.getContainer(level).getSubLevel(back.car().subLevelId());
            // The back car stands askew when the sticker takes hold; its rail sets it straight in the same tick.
            other.logicalPose().orientation().rotateY(Math.toRadians(10));
            var blocks = car.getPlot().getEmbeddedLevelAccessor();
            blocks.setBlock(new BlockPos(0, 1, 1), AllBlocks.STICKER.getDefaultState().setValue(StickerBlock.FACING, Direction.SOUTH), 3);
            blocks.setBlock(new BlockPos(0, 2, 1), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            StickerBlockEntity sticker = (StickerBlockEntity) level.getBlockEntity(car.getPlot().getCenterBlock().offset(0, 1, 1));

            TestServer.tick(20);
            assertEquals(Math.toRadians(10), jointTurn(sticker).angle(), 1e-9, "held back while the pair has not settled");

            TestServer.tick(25);
            Quaterniond poses = new Quaterniond(car.logicalPose().orientation()).conjugate().mul(other.logicalPose().orientation());
            assertTrue(jointTurn(sticker).equals(poses, 1e-9), "rebuilt from the cars' current poses");
        } finally {
            TrainFixtures.removeSavedTrain(front, 460);
            TrainFixtures.removeSavedTrain(back, 462);
        }
    }
}
