package com.rallarel.loconautics.content.buffer;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Buffer reach sizes: half, full and one and a half. */
public enum BufferSize implements StringRepresentable {
    /**
     * Extension is reach minus 8: HALF gets 3 px, FULL 8 px, and ONE_AND_HALF 16 px, a full block.
     */
    HALF("half", 11),
    FULL("full", 16),
    ONE_AND_HALF("one_and_half", 24);

    /**
     * Serialized names are stored in saved block states, so they must not change.
     */
    public static final EnumProperty<BufferSize> SIZE = EnumProperty.create("size", BufferSize.class);

    /** Reach (pixels) that does not count as extension. */
    public static final int RESTING_REACH_PIXELS = 8;

    private final String name;
    private final int reachPixels;

    BufferSize(String name, int reachPixels) {
        this.name = name;
        this.reachPixels = reachPixels;
    }

    /** Travel beyond the resting reach, in pixels. */
    public int extensionPixels() {
        return this.reachPixels - RESTING_REACH_PIXELS;
    }

    /** How far the sleeve moves out, in pixels; HALF's sleeve does not move. */
    public int sleeveOutPixels() {
        return this == HALF ? 0 : 3;
    }

    /** Distance the spring tip stands out of its block, in blocks. */
    public double extensionBlocks() {
        return this.extensionPixels() / 16.0;
    }

    /** Next size, wrapping around. */
    public BufferSize next() {
        // The order of the constants sets the cycle, so ONE_AND_HALF goes back to HALF.
        return values()[(this.ordinal() + 1) % values().length];
    }

    @Override
    public String getSerializedName() {
        return this.name;
    }
}
