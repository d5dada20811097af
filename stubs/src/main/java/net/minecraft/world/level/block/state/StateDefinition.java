// Stand-in for Minecraft: net.minecraft.world.level.block.state.StateDefinition.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder {
    }
}
