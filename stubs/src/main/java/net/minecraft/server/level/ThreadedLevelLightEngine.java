// Stand-in for Minecraft: net.minecraft.server.level.ThreadedLevelLightEngine, a server level's light engine (no lighting is modelled).
package net.minecraft.server.level;

import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Schedules no light work, unlike Minecraft's.
 */
public class ThreadedLevelLightEngine extends LevelLightEngine {
}
