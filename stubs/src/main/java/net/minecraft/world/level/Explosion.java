// Stand-in for Minecraft: net.minecraft.world.level.Explosion.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** An explosion at a point with a radius; it breaks the blocks in reach that resist less than its power. */
public class Explosion {
    private final Level level;
    private final @Nullable Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    /**
     * Unlike Minecraft, which casts randomized rays and also hurts and pushes entities, this stub
     * tests every block in the sphere against a fixed falloff and touches no entity.
     */
    void explode() {
        int r = (int) Math.ceil(radius);
        BlockPos center = BlockPos.containing(x, y, z);
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-r, -r, -r), center.offset(r, r, r))) {
            double distance = Math.sqrt(Vec3.atCenterOf(pos).distanceToSqr(x, y, z));
            if (distance > radius) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            float power = (float) ((radius - distance) * 1.3);
            if (!state.isAir() && state.getExplosionResistance(level, pos, this) < power) {
                level.destroyBlock(pos, true, source, 512);
            }
        }
    }
}
