// Stand-in for Sable: dev.ryanhcode.sable.companion.math.JOMLConversion, Minecraft to JOML vectors.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class JOMLConversion {
    public static final Vector3dc ZERO = new Vector3d();

    private JOMLConversion() {
    }

    public static Vector3d toJOML(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    public static Vector3d atLowerCornerOf(BlockPos pos) {
        return new Vector3d(pos.getX(), pos.getY(), pos.getZ());
    }
}
