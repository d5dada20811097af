// Stand-in for Sable: dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension, what an entity knows of the sub-level it moves with.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;
import org.jetbrains.annotations.Nullable;

public interface EntityMovementExtension {
    @Nullable
    SubLevel sable$getTrackingSubLevel();

    void sable$setTrackingSubLevel(@Nullable SubLevel subLevel);
}
