/*
 * Holds a car body's five extents and stores them as one nested NBT compound. `read` returns null
 * when the compound is absent or its values fail `valid`, so callers must treat null as "unknown
 * extent".
 */
package com.rallarel.loconautics.trainphysics.spacing;

import net.minecraft.nbt.CompoundTag;

/**
 * Extents of a car's body along its own heading axis: how far it reaches forward, backward
 * and to each side, plus its height.
 */
public record CarExtent(double forward, double backward, double left, double right, double height) {
    private static final String KEY = "Extent";

    public double width() {
        return left + right;
    }

    public double halfLength() {
        return Math.max(forward, backward);
    }

    public double halfWidth() {
        // Takes the larger side, so the width is symmetric about the heading: left 1.2 and right
        // 0.8 give 1.2. The result is never below zero.
        return Math.max(0.0, Math.max(left, right));
    }

    public void write(CompoundTag tag) {
        var t = new CompoundTag();
        t.putDouble("F", forward);
        t.putDouble("B", backward);
        t.putDouble("L", left);
        t.putDouble("R", right);
        t.putDouble("H", height);
        tag.put(KEY, t);
    }

    public static CarExtent read(CompoundTag tag) {
        if (!tag.contains(KEY)) {
            return null;
        }
        var t = tag.getCompound(KEY);
        var read = new CarExtent(
                t.getDouble("F"),
                t.getDouble("B"),
                t.getDouble("L"),
                t.getDouble("R"),
                t.getDouble("H")
        );
        // Rejects any non-finite value, a negative forward or backward reach, a total width of
        // zero or less, and a height of zero or less.
        return read.valid() ? read : null;
    }

    private boolean valid() {
        return Double.isFinite(forward) && Double.isFinite(backward)
                && Double.isFinite(left) && Double.isFinite(right) && Double.isFinite(height)
                && forward >= 0 && backward >= 0 && left + right > 0 && height > 0;
    }
}
