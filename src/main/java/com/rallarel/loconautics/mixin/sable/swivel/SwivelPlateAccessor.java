/*
 * Mixin accessor that lets other code read two private fields of the swivel plate block entity.
 * Mixin generates both getter bodies when it applies this interface to that class, so no
 * reflection is needed.
 */
package com.rallarel.loconautics.mixin.sable.swivel;

import dev.simulated_team.simulated.content.blocks.swivel_bearing.link_block.SwivelBearingPlateBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a swivel plate's parent bearing position and parent sub-level id. */
@Mixin(value = SwivelBearingPlateBlockEntity.class, remap = false)
public interface SwivelPlateAccessor {

    @Accessor("parent")
    BlockPos loconautics$getParent();

    @Accessor("parentSubLevelId")
    UUID loconautics$getParentSubLevelId();
}
