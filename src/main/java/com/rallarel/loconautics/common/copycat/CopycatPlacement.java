package com.rallarel.loconautics.common.copycat;

import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Vertical placement of a copycat block within its space, as a pixel offset.
 */
public enum CopycatPlacement implements StringRepresentable {

    /**
     * Pixel offsets relative to the top. For example, BOTTOM gives -4 / 16 = -0.25 blocks.
     */
    TOP("top", 0),
    CENTER("center", -2),
    BOTTOM("bottom", -4);

    public static final EnumProperty<CopycatPlacement> PLACEMENT = EnumProperty.create("placement", CopycatPlacement.class);

    /**
     * Block states are saved by this name, so renaming it breaks reading saved placements.
     */
    private final String name;
    private final int pixels;

    CopycatPlacement(String name, int pixels) {
        this.name = name;
        this.pixels = pixels;
    }

    /** The vertical offset in pixels. */
    public int pixels() { return pixels; }

    /** The vertical offset in blocks. */
    public float blocks() { return pixels / 16f; }

    /** Which third of the clicked block the cursor is aimed at. */
    public static CopycatPlacement aimedAt(BlockPlaceContext context) {
        // The fraction of the block's height that was hit. For example, 0.8 gives TOP, 0.5 gives
        // CENTER, and exactly 2/3 gives CENTER because the test is strict.
        double height = context.getClickLocation().y - context.getClickedPos().getY();

        if (height > 2 / 3d)
            return TOP;
        if (height > 1 / 3d)
            return CENTER;
        return BOTTOM;
    }

    /** Cycles top, center, bottom, and back to top. */
    public CopycatPlacement next() {
        // Depends on declaration order. BOTTOM's ordinal 2 gives 3 % 3 = 0, which is TOP.
        return values()[(ordinal() + 1) % values().length];
    }

    @Override
    public String getSerializedName() {
        return name;
    }

}
