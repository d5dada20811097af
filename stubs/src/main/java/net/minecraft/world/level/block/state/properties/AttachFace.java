// Stand-in for Minecraft: net.minecraft.world.level.block.state.properties.AttachFace.
package net.minecraft.world.level.block.state.properties;

public enum AttachFace {
    ;
}
