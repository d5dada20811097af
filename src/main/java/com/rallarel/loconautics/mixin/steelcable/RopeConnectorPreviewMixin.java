/*
 * Adds a field to the rope connector block entity so it satisfies PreviewStrandHolder. The setter
 * stores the given list reference and the getter returns that same reference unchanged.
 */
package com.rallarel.loconautics.mixin.steelcable;

import com.rallarel.loconautics.common.PreviewStrandHolder;

import dev.simulated_team.simulated.content.blocks.rope.rope_connector.RopeConnectorBlockEntity;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Stores a preview strand on the rope connector. */
@Mixin(value = RopeConnectorBlockEntity.class, remap = false)
public abstract class RopeConnectorPreviewMixin implements PreviewStrandHolder {

    @Unique
    @Nullable
    private List<Vec3> loconautics$previewStrand;

    @Override
    public @Nullable List<Vec3> previewStrand() {
        return loconautics$previewStrand;
    }

    @Override
    public void setPreviewStrand(final @Nullable List<Vec3> points) {
        // Passing null clears the preview.
        this.loconautics$previewStrand = points;
    }
}
