// Stand-in for Minecraft: net.minecraft.SharedConstants, the game version.
package net.minecraft;

import net.minecraft.server.packs.PackType;

public final class SharedConstants {
    private static final WorldVersion CURRENT = new WorldVersion() {
        @Override public int getPackVersion(PackType type) { return type == PackType.SERVER_DATA ? 48 : 34; }
    };

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() { return CURRENT; }
}
