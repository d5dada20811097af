// Stand-in for Minecraft: net.minecraft.world.InteractionResult.
package net.minecraft.world;

public enum InteractionResult {
    ;
}
