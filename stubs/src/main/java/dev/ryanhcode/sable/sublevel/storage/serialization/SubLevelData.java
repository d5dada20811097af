// Stand-in for Sable: dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData, a saved sub-level: id, pose, world box and full tag.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public record SubLevelData(UUID uuid, Pose3d pose, BoundingBox3d bounds, CompoundTag fullTag) {
}
