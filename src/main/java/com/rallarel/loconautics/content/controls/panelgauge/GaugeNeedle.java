/*
 * Describes the needle styles and where each one's pixels sit for a given colour. A gauge's
 * background picks the style, and a colour index picks offsets from the position drawn for colour
 * 4. Rotating styles use a pivot and a sweep, while LINEAR slides instead.
 */
package com.rallarel.loconautics.content.controls.panelgauge;

import net.minecraft.util.StringRepresentable;

public enum GaugeNeedle implements StringRepresentable {

    DEFAULT("default", 4.0f, 2.0f, -160.0f, 0.0f, 1, 36, 4, 2, 4),

    CLASSIC("classic", 2.13137f, 2.13137f, -80.0f, 0.0f, 1, 46, 4, 2, 5),

    VERTICAL("vertical", 6.0f, 4.0f, -150.0f, 0.0f, 1, 36, 4, 2, 4),

    LINEAR("linear", 0.0f, 0.0f, 0.0f, 3.5f, 9, 41, 1, 0, 2);

    public static final int COLORS = 8;

    private static final int AUTHORED_COLOR = 4;

    private final String name;
    private final float pivotX;
    private final float pivotZ;
    private final float sweepDegrees;
    private final float slidePixels;

    private final int sheetX;
    private final int sheetY;
    private final int colorsPerBand;
    private final int colorStrideU;
    private final int bandStrideV;

    GaugeNeedle(String name, float pivotX, float pivotZ, float sweepDegrees, float slidePixels,
                int sheetX, int sheetY, int colorsPerBand, int colorStrideU, int bandStrideV) {
        this.name = name;
        this.pivotX = pivotX;
        this.pivotZ = pivotZ;
        this.sweepDegrees = sweepDegrees;
        this.slidePixels = slidePixels;
        this.sheetX = sheetX;
        this.sheetY = sheetY;
        this.colorsPerBand = colorsPerBand;
        this.colorStrideU = colorStrideU;
        this.bandStrideV = bandStrideV;
    }

    public static GaugeNeedle forBackground(int background) {
        // Example: a background of 9 gives 3 and DEFAULT, 35 gives 5 and VERTICAL, and floorMod
        // maps -1 to 5 as well.
        return switch (Math.floorMod(background, 6)) {
            case 0, 1, 2 -> LINEAR;
            case 3 -> DEFAULT;
            case 4 -> CLASSIC;
            default -> VERTICAL;
        };
    }

    public float pivotX() {
        // Converts pixels to block units: a pivot of 4 pixels becomes 0.25.
        return pivotX / 16.0f;
    }

    public float pivotZ() {
        return pivotZ / 16.0f;
    }

    public float sweepDegrees() {
        return sweepDegrees;
    }

    public float slidePixels() {
        return slidePixels;
    }

    public boolean slides() {
        return slidePixels != 0.0f;
    }

    public int colorOffsetU(int color) {
        // The colour index is split into a column (colour % colorsPerBand) and a band (colour /
        // colorsPerBand), both measured from colour 4. For DEFAULT, colour 1 gives a U offset of
        // (1 - 0) * 2 = 2 and a V offset of (0 - 1) * 4 = -4, so the sheet position is (3, 32);
        // for LINEAR, colour 6 gives a V offset of (6 - 4) * 2 = 4.
        return ((color % colorsPerBand) - (AUTHORED_COLOR % colorsPerBand)) * colorStrideU;
    }

    public int colorOffsetV(int color) {
        return ((color / colorsPerBand) - (AUTHORED_COLOR / colorsPerBand)) * bandStrideV;
    }

    public int sheetX(int color) {
        return sheetX + colorOffsetU(color);
    }

    public int sheetY(int color) {
        return sheetY + colorOffsetV(color);
    }

    public int sheetWidth() {
        return this == LINEAR ? 6 : 1;
    }

    public int sheetHeight() {
        return this == LINEAR ? 1 : this == CLASSIC ? 4 : 3;
    }

    public static int clampColor(int color) {
        return Math.floorMod(color, COLORS);
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
