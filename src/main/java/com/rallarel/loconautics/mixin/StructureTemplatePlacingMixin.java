/*
 * Wraps StructureTemplate.placeInWorld so that StrandTemplates.beginPlacing runs before the real
 * placement and endPlacing runs after it. Code called during placement can then tell that a
 * template is being placed. The original placement's result is returned unchanged.
 */
package com.rallarel.loconautics.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.rallarel.loconautics.common.strand.StrandTemplates;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks structure template placement so {@link StrandTemplates} knows while a template is
 * being placed.
 */
@Mixin(value = StructureTemplate.class, remap = false)
public abstract class StructureTemplatePlacingMixin {

    @WrapMethod(method = "placeInWorld")
    private boolean loconautics$markPlacing(ServerLevelAccessor level, BlockPos origin, BlockPos pivot,
                                            StructurePlaceSettings settings, RandomSource random, int flags,
                                            Operation<Boolean> original) {
        StrandTemplates.beginPlacing();
        try {
            return original.call(level, origin, pivot, settings, random, flags);
        } finally {
            // Being in the finally block, endPlacing runs even when placement throws, so the
            // placing mark never outlives the call.
            StrandTemplates.endPlacing();
        }
    }
}
