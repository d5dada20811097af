// Stand-in for Sable: dev.ryanhcode.sable.util.SableNBTUtils, poses to and from NBT.
package dev.ryanhcode.sable.util;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import net.minecraft.nbt.CompoundTag;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class SableNBTUtils {
    private SableNBTUtils() {
    }

    public static CompoundTag writePose3d(Pose3dc pose) {
        CompoundTag tag = new CompoundTag();
        tag.put("position", writeVector(pose.position()));
        CompoundTag q = new CompoundTag();
        q.putDouble("x", pose.orientation().x());
        q.putDouble("y", pose.orientation().y());
        q.putDouble("z", pose.orientation().z());
        q.putDouble("w", pose.orientation().w());
        tag.put("orientation", q);
        tag.put("rotation_point", writeVector(pose.rotationPoint()));
        tag.put("scale", writeVector(pose.scale()));
        return tag;
    }

    public static Pose3d readPose3d(CompoundTag tag) {
        CompoundTag q = tag.getCompound("orientation");
        Vector3d scale = tag.contains("scale") ? readVector(tag.getCompound("scale")) : new Vector3d(1.0);
        return new Pose3d(readVector(tag.getCompound("position")), new Quaterniond(q.getDouble("x"), q.getDouble("y"), q.getDouble("z"),
                q.contains("w") ? q.getDouble("w") : 1.0), readVector(tag.getCompound("rotation_point")), scale);
    }

    public static CompoundTag writeVector(Vector3dc v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x());
        tag.putDouble("y", v.y());
        tag.putDouble("z", v.z());
        return tag;
    }

    public static Vector3d readVector(CompoundTag tag) {
        return new Vector3d(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
    }
}
