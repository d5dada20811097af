package com.rallarel.loconautics.trainphysics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.contraptions.chassis.StickerBlock;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Method;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.ProjectileContext;
import rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile;

/** Two cars welded by a sticker that only one of them carries: the weld joins both, whichever is asked. */
class WeldedConsistTest {

    @Test
    void aShellHittingTheCarWithoutTheStickerAlsoMovesTheCarWeldedToIt() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        SableTrain front = TrainFixtures.savedTrain("Welded Cab", 470);
        SableTrain back = TrainFixtures.savedTrain("Welded Tail", 472);
        try {
            ServerSubLevel car = SubLevelContainer.getContainer(level).getSubLevel(front.car().subLevelId());
            ServerSubLevel tail = SubLevelContainer.getContainer(level).getSubLevel(back.car().subLevelId());
            // On the front car, beside its stone and facing the back car's stone, powered from above.
            var blocks = car.getPlot().getEmbeddedLevelAccessor();
            blocks.setBlock(new BlockPos(0, 1, 1), AllBlocks.STICKER.getDefaultState().setValue(StickerBlock.FACING, Direction.SOUTH), 3);
            blocks.setBlock(new BlockPos(0, 2, 1), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
            TestServer.tick(45);

            SolidShotProjectile shot = CBCEntityTypes.SHOT.get().create(level);
            shot.setDeltaMovement(4, 0, 0);
            // A shell flying east strikes the back car's stone: the hit is where the stone is kept, in the car's plot.
            Vec3 at = Vec3.atCenterOf(tail.getPlot().getCenterBlock().above());
            // The shell's own impact handler, where the game starts a hit; no shell flies into a body here.
            Method impact = AbstractCannonProjectile.class.getDeclaredMethod("onImpact",
                    HitResult.class, AbstractCannonProjectile.ImpactResult.class, ProjectileContext.class);
            impact.setAccessible(true);
            impact.invoke(shot, new BlockHitResult(at, Direction.WEST, BlockPos.containing(at), false),
                    AbstractCannonProjectile.ImpactResult.STOP, new ProjectileContext(shot));

            assertTrue(RigidBodyHandle.of(tail).getLinearVelocity(new Vector3d()).x > 0, "the struck car is thrown");
            assertTrue(RigidBodyHandle.of(car).getLinearVelocity(new Vector3d()).x > 0, "the impact spreads to the car welded to it");
        } finally {
            TrainFixtures.removeSavedTrain(front, 470);
            TrainFixtures.removeSavedTrain(back, 472);
        }
    }
}
