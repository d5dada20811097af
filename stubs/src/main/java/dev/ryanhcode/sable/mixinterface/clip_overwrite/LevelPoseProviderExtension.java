// Stand-in for Sable: dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension, a level that gives the pose to use for a sub-level.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

public interface LevelPoseProviderExtension {
    Pose3dc sable$getPose(SubLevel subLevel);
}
