/*
 * Four fixed slots of a two by two panel. Each slot has a grid offset, a model offset in pixels
 * derived from it, and a blockstate boolean property found by its ordinal. The codec reads and
 * writes slots by their serialized name.
 */
package com.rallarel.loconautics.content.controls.panel;

import com.mojang.serialization.Codec;

import net.createmod.catnip.lang.Lang;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/// One of the four slots on a two by two panel, with its position in the model.
public enum PanelSlot implements StringRepresentable {

    TOP_LEFT(1, 1),
    TOP_RIGHT(0, 1),
    BOTTOM_LEFT(1, 0),
    BOTTOM_RIGHT(0, 0);

    public static final Codec<PanelSlot> CODEC = StringRepresentable.fromValues(PanelSlot::values);
    /**
     * The order must follow the enum declaration, because property() indexes this array by
     * ordinal.
     */
    public static final BooleanProperty[] PROPERTIES = new BooleanProperty[] {
        BooleanProperty.create("slot_top_left"),
        BooleanProperty.create("slot_top_right"),
        BooleanProperty.create("slot_bottom_left"),
        BooleanProperty.create("slot_bottom_right")
    };

    public final int xOffset;
    public final int yOffset;
    public final int modelX;
    public final int modelZ;

    PanelSlot(int xOffset, int yOffset) {
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        // Each grid step is 8 pixels, or half a block. TOP_LEFT (1, 1) becomes (8, 8) and
        // BOTTOM_RIGHT becomes (0, 0).
        this.modelX = xOffset * 8;
        this.modelZ = yOffset * 8;
    }

    public BooleanProperty property() {
        return PROPERTIES[ordinal()];
    }

    @Override
    public String getSerializedName() {
        // The codec built from these values matches slots by this name.
        return Lang.asId(name());
    }
}
