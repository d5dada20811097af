/*
 * Checks that a sticker carried by only one car joins two cars into one consist, whichever car is
 * asked. The first test welds two saved trains and fires a cannon shell's impact handler at the
 * car without the sticker. Both bodies must then gain eastward velocity. The second test builds a
 * driven cab and an unpowered tail on laid track and welds the tail to the cab. After driving it
 * checks for no collision, no derail, motion that keeps the gap, and that the cab leads the dock
 * group. The weld helper places the sticker, powers it and ticks the server until the weld forms.
 */
package com.rallarel.loconautics.trainphysics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.TrainFixtures;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.drive.Cabs;
import com.rallarel.loconautics.trainphysics.drive.DockGroups;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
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
    /**
     * Track runs from x 15000 to 15100 at height 100 on row z 3100. The trains are built on it
     * just above, at Y + 1.
     */
    private static final int X0 = 15000, X1 = 15100, Y = 100, Z = 3100;

    @Test
    void aShellHittingTheCarWithoutTheStickerAlsoMovesTheCarWeldedToIt() throws ReflectiveOperationException {
        ServerLevel level = TestServer.level();
        // The numbers 470 and 472 are passed again to removeSavedTrain in the finally block, which
        // pairs each setup with its cleanup.
        SableTrain front = TrainFixtures.savedTrain("Welded Cab", 470);
        SableTrain back = TrainFixtures.savedTrain("Welded Tail", 472);
        try {
            ServerSubLevel car = SubLevelContainer.getContainer(level).getSubLevel(front.car().subLevelId());
            ServerSubLevel tail = SubLevelContainer.getContainer(level).getSubLevel(back.car().subLevelId());
            // On the front car, beside its stone and facing the back car's stone.
            weld(car, new BlockPos(0, 1, 1), Direction.SOUTH);

            // The shell's eastward velocity of 4 is what the impact carries into the struck body.
            SolidShotProjectile shot = CBCEntityTypes.SHOT.get().create(level);
            shot.setDeltaMovement(4, 0, 0);
            // A shell flying east strikes the back car's stone: the hit is where the stone is kept, in the car's plot.
            Vec3 at = Vec3.atCenterOf(tail.getPlot().getCenterBlock().above());
            // The shell's own impact handler, where a flying shell's hit starts, given the hit at the stone.
            Method impact = AbstractCannonProjectile.class.getDeclaredMethod("onImpact",
                    HitResult.class, AbstractCannonProjectile.ImpactResult.class, ProjectileContext.class);
            // onImpact is not public, so it is made accessible before invoke.
            impact.setAccessible(true);
            // The hit face is WEST, the side an eastward shell meets first, and the block is the
            // one containing the hit point. STOP ends the shell at the hit.
            impact.invoke(shot, new BlockHitResult(at, Direction.WEST, BlockPos.containing(at), false),
                    AbstractCannonProjectile.ImpactResult.STOP, new ProjectileContext(shot));

            // Only the x velocity is tested, with positive meaning east, the direction the shell
            // flew.
            assertTrue(RigidBodyHandle.of(tail).getLinearVelocity(new Vector3d()).x > 0, "the struck car is thrown");
            // The front car was not hit. It can only move east through the weld it carries to the
            // tail.
            assertTrue(RigidBodyHandle.of(car).getLinearVelocity(new Vector3d()).x > 0, "the impact spreads to the car welded to it");
        } finally {
            TrainFixtures.removeSavedTrain(front, 470);
            TrainFixtures.removeSavedTrain(back, 472);
        }
    }

    @Test
    void drivingTheWeldedPairReportsNoCrashAndThePoweredCabLeads() {
        ServerLevel level = TestServer.level();
        TrainFixtures.layTrack(X0, X1, Y, Z);
        Cabs.Driver driver = Cabs.driver(level);
        SableTrain cab = null, tail = null;
        try {
            // The cab is built 10 blocks into the track facing east, and the tail's bogey 5 blocks
            // in, so the tail sits west of the cab behind it.
            cab = Cabs.build(level, new BlockPos(X0 + 10, Y + 1, Z), Direction.EAST, driver.getUUID(), "Welded Cab");
            BlockPos bogey = new BlockPos(X0 + 5, Y + 1, Z);
            TrainFixtures.bogeyWithStone(level, bogey);
            tail = SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), driver.getUUID(), "Welded Tail");
            ServerSubLevel cabBody = SableTrainSpawner.carBody(cab), tailBody = SableTrainSpawner.carBody(tail);
            // On the tail, beside its stone and facing the stone over the cab's engine.
            weld(tailBody, tail.car().bogeys().get(0).localPos().offset(1, 1, 0), Direction.EAST);
            // Both start and gap are taken after the weld has formed, so the tick spent welding is
            // not counted as driving.
            double start = SubLevelData.position(tailBody).x, gap = SubLevelData.position(cabBody).x - start;

            Cabs.takeControls(driver, cab);
            // zza is the forward input of the fake driver. Holding it at 1 for 60 ticks drives the
            // cab.
            driver.zza = 1;
            TestServer.tick(60);

            // heard counts chat lines from the driver that contain the text, so zero means no
            // collision was reported between the cars.
            assertEquals(0, driver.heard("Collided with"), "no crash between the welded cars");
            assertFalse(cab.isDerailed() || tail.isDerailed(), "neither car derails");
            assertTrue(SubLevelData.position(tailBody).x > start + 1, "the pair moves");
            // A gap that stays within 0.2 blocks of its starting value shows the two bodies moved
            // as one.
            assertEquals(gap, SubLevelData.position(cabBody).x - SubLevelData.position(tailBody).x, 0.2, "the pair moves together");
            assertTrue(DockGroups.isFollowerOf(tailBody.getUniqueId(), cabBody.getUniqueId()), "the powered cab leads");
        } finally {
            driver.leave();
            // The row is cleared for each train in turn, including one that was never built.
            for (SableTrain train : new SableTrain[] {cab, tail}) TrainFixtures.clearTrackRow(train, X0, X1, Y, Z);
        }
    }

    /** A sticker at {@code at} in the car's plot, facing {@code facing}, powered from above; the weld takes hold. */
    private static void weld(ServerSubLevel car, BlockPos at, Direction facing) {
        // The blocks are set through the plot's embedded level, so the positions are in the car's
        // plot coordinates.
        var blocks = car.getPlot().getEmbeddedLevelAccessor();
        blocks.setBlock(at, AllBlocks.STICKER.getDefaultState().setValue(StickerBlock.FACING, facing), 3);
        // The redstone block directly above powers the sticker.
        blocks.setBlock(at.above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        // 45 ticks give the powered sticker time to take hold before anything is tested.
        TestServer.tick(45);
    }
}
