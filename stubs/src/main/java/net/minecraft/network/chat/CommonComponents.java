// Stand-in for Minecraft: net.minecraft.network.chat.CommonComponents, shared component constants.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.empty();

    private CommonComponents() {
    }
}
