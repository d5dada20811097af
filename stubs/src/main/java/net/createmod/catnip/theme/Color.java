// Stand-in for Catnip: net.createmod.catnip.theme.Color, an ARGB colour.
package net.createmod.catnip.theme;

import org.joml.Vector3f;

public class Color {
    private final int value;

    public Color(int rgb) {
        this.value = 0xFF000000 | rgb;
    }

    public int getRGB() {
        return value;
    }

    public Vector3f asVectorF() {
        return new Vector3f((value >> 16 & 255) / 255f, (value >> 8 & 255) / 255f, (value & 255) / 255f);
    }
}
