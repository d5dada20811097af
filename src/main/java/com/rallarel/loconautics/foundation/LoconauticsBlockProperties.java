/*
 * Holds a single factory for the block properties shared by the mod's metal blocks; the class has
 * no instances.
 */
package com.rallarel.loconautics.foundation;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * Shared block properties, so the blocks of one material break, sound and show on maps the same.
 */
public final class LoconauticsBlockProperties {
    private LoconauticsBlockProperties() {
    }

    /**
     * Metal machinery: metal map colour, hardness and blast resistance 1.5, netherite-block
     * sounds. Each call returns a fresh copy, so callers may add to it, e.g. noOcclusion().
     */
    public static BlockBehaviour.Properties metallic() {
        // Properties.of() starts from the defaults, so anything not set here, such as needing a
        // tool, keeps its default value.
        return BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(1.5f)
                .sound(SoundType.NETHERITE_BLOCK);
    }
}
