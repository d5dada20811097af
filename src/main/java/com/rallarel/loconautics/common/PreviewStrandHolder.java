package com.rallarel.loconautics.common;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a preview strand, a list of points, null when there is none.
 */
public interface PreviewStrandHolder {

    @Nullable
    List<Vec3> previewStrand();

    /**
     * Passing null clears the preview, and previewStrand then returns null.
     */
    void setPreviewStrand(@Nullable List<Vec3> strand);
}
