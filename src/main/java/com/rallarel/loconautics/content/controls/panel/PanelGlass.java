package com.rallarel.loconautics.content.controls.panel;

/** A glass piece's hinge: its pivot in model pixels, converted to the block-local units rotation uses. */
public enum PanelGlass {
    BODY(4, 2, 6.5f),
    SLIM(4, 2, 6.5f);

    private final float pivotX;
    private final float pivotY;
    private final float pivotZ;

    PanelGlass(float x, float y, float z) {
        // Pixels over 16 give block units. For example, BODY's pivot becomes 0.25, 0.125, 0.40625.
        this.pivotX = x / 16f;
        this.pivotY = y / 16f;
        this.pivotZ = z / 16f;
    }

    public float pivotX() {
        return pivotX;
    }

    public float pivotY() {
        return pivotY;
    }

    public float pivotZ() {
        return pivotZ;
    }
}
