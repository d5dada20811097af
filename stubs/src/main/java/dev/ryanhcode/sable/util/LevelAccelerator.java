// Stand-in for Sable: dev.ryanhcode.sable.util.LevelAccelerator, a fast reader wrapped around a level.
package dev.ryanhcode.sable.util;

import net.minecraft.world.level.Level;

public class LevelAccelerator {
    private final Level level;

    public LevelAccelerator(Level level) {
        this.level = level;
    }
}
