// Stand-in for Minecraft: net.minecraft.world.entity.MobCategory.
package net.minecraft.world.entity;

/**
 * Minecraft's categories also carry spawn caps.
 */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    AXOLOTLS,
    UNDERGROUND_WATER_CREATURE,
    WATER_CREATURE,
    WATER_AMBIENT,
    MISC
}
