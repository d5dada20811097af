// Stand-in for Minecraft: net.minecraft.util.profiling.ProfilerFiller.
package net.minecraft.util.profiling;

public class ProfilerFiller {
}
