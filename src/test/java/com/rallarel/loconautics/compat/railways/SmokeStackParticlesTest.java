/*
 * Checks the plot-to-world mapping of smokestack particles directly, without a running car. A
 * sub-level is allocated in a private level whose particle hooks record position and velocity
 * instead of showing them. The car's pose is set by hand to a quarter turn about the vertical at a
 * known world spot. One normal puff and one always-visible puff are then emitted at a plot-space
 * mouth, and each must land at the rotated world point with its upward velocity unchanged.
 */
package com.rallarel.loconautics.compat.railways;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.railwayteam.railways.content.smokestack.SmokeEmissionParams;
import com.rallarel.loconautics.TestServer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** A Railways smokestack on a car puffs at the stack's place in the world, rising straight up, not in the car's plot. */
class SmokeStackParticlesTest {
    /** Where each particle the level was given appears, and how it moves. */
    private final List<Vec3[]> particles = new ArrayList<>();

    /** A level that keeps the particles it is given, as a client's level shows them. */
    private final ServerLevel level = new ServerLevel(TestServer.server(),
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("loconautics", "smoke_test")),
            TestServer.level().dimensionType()) {
        @Override
        public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
            // Index 0 holds the position and index 1 the velocity; the assertions below read them
            // in that order.
            particles.add(new Vec3[] {new Vec3(x, y, z), new Vec3(dx, dy, dz)});
        }

        @Override
        public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z,
                double dx, double dy, double dz) {
            // Forwarding sends both emission paths into the same list, so the expected size of 2
            // covers one puff of each kind.
            addParticle(particle, x, y, z, dx, dy, dz);
        }
    };

    @Test
    void aSmokestackOnATurnedCarPuffsAtItsWorldPlace() {
        // An identity pose at allocation; the real pose is set just below.
        ServerSubLevel car = SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos stack = car.getPlot().getCenterBlock();
        // The car stands at x 100, y 70, turned a quarter about the vertical (its +x is the world's -z).
        car.logicalPose().set(new Pose3d(new Vector3d(100.5, 70.5, 0.5), new Quaterniond().rotateY(Math.PI / 2),
                new Vector3d(stack.getX() + 0.5, stack.getY() + 0.5, stack.getZ() + 0.5), new Vector3d(1, 1, 1)));
        // The mouth is offset (2, 1, 0) from the pivot at the stack centre. The quarter turn maps
        // +2 x to -2 z, giving world (100.5, 70.5 + 1, 0.5 - 2) = (100.5, 71.5, -1.5).
        Vec3 mouth = Vec3.atCenterOf(stack).add(2, 1, 0);

        // The two calls differ only in the third and fifth flags; the 0.25 given here reappears
        // below as the expected vertical velocity.
        new SmokeEmissionParams(0.25).makeParticles(level, mouth, false, 1, false, DyeColor.BLACK, false, false);
        new SmokeEmissionParams(0.25).makeParticles(level, mouth, true, 1, true, DyeColor.BLACK, false, false);

        assertEquals(2, particles.size(), "both kinds of puff reach the level");
        for (Vec3[] puff : particles) {
            assertEquals(100.5, puff[0].x, 1e-9);
            assertEquals(71.5, puff[0].y, 1e-9);
            assertEquals(-1.5, puff[0].z, 1e-9, "two blocks along the car's x is two blocks along the world's -z");
            // A rotation about the vertical leaves y components alone, so a mapped velocity must
            // still carry the full 0.25 upward.
            assertEquals(0.25, puff[1].y, 1e-9, "the smoke still rises straight up");
        }
    }
}
