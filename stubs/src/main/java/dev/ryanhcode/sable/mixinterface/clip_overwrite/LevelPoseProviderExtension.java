// Stand-in for Sable: dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension.
package dev.ryanhcode.sable.mixinterface.clip_overwrite;

public class LevelPoseProviderExtension {
}
