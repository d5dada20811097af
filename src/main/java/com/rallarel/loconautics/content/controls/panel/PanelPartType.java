package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;

import java.util.function.Function;

import net.createmod.catnip.lang.Lang;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** The kinds of panel parts, each with its reader and its slot box. */
public enum PanelPartType implements StringRepresentable {
    /**
     * GAUGE and BUTTON share the same flat box array.
     */
    GAUGE(GaugeBlockEntity.Gauge::read, PanelBlock.FLAT_SLOT_BOX),
    /**
     * Boxes are in 16ths of a block. The valve is 6 wide, 6 deep and 2.75 tall.
     */
    VALVE(ValvePart::read, new double[]{1, 0, 1, 7, 2.75, 7}),
    BUTTON(ButtonPart::read, PanelBlock.FLAT_SLOT_BOX),
    /**
     * The lever and switch boxes are 4 wide, 6 deep and 2 tall.
     */
    LEVER(LeverPart::read, new double[]{2, 0, 1, 6, 2, 7}),
    SWITCH(SwitchPart::read, new double[]{2, 0, 1, 6, 2, 7});

    /** Number of body variants. */
    public static final int BODY_VARIANTS = 4;

    /** Clamps a color index onto the palette. */
    public static int clampColor(int color) { return Mth.clamp(color, 0, PALETTE_COLORS - 1); }

    /**
     * Clamps a body index onto 0..BODY_VARIANTS-1.
     */
    public static int clampBody(int body) { return Mth.clamp(body, 0, BODY_VARIANTS - 1); }

    private final Function<CompoundTag, PanelPart> reader;
    /** Part box in 16ths of a block: min x, y, z, then max x, y, z. */
    private final double[] slotBox;
    /** Lazily built slot shapes (see {@link #shapes}). */
    private VoxelShape[][][] shapes;
    /** Lazily built centered slot shapes (see {@link #centeredShapes}). */
    private VoxelShape[][][] centeredShapes;

    /**
     * The box array is stored without copying. Shared arrays such as FLAT_SLOT_BOX must not be
     * mutated.
     */
    PanelPartType(Function<CompoundTag, PanelPart> reader, double[] slotBox) {
        this.reader = reader;
        this.slotBox = slotBox;
    }

    /** Reads a part of this type from its saved tag. */
    public PanelPart read(CompoundTag tag) {
        return reader.apply(tag);
    }

    /** The part box in block-local [0,1] coordinates, shifted by offsets given in 16ths. */
    public AABB localBox(double ox2, double oz2) {
        // Offsets shift x and z only. For VALVE with ox2=8, x spans 9/16 to 15/16.
        return new AABB((slotBox[0] + ox2) / 16, slotBox[1] / 16, (slotBox[2] + oz2) / 16,
                (slotBox[3] + ox2) / 16, slotBox[4] / 16, (slotBox[5] + oz2) / 16);
    }

    /** Slot shapes built from the slot box, cached on first use. */
    public VoxelShape[][][] shapes() {
        // Shapes are built on first call and kept for the life of the enum constant.
        if (shapes == null) shapes = PanelBlock.buildShapes(slotBox);
        return shapes;
    }

    /** Centered slot shapes built from the slot box, cached on first use. */
    public VoxelShape[][][] centeredShapes() {
        if (centeredShapes == null) centeredShapes = PanelBlock.buildShapes(slotBox, true);
        return centeredShapes;
    }

    /** Resolves a serialized name back to a type; unknown names fall back to GAUGE. */
    public static PanelPartType byName(@Nullable String name) {
        // Null, empty and unknown names all load as GAUGE.
        if (name == null || name.isEmpty()) return GAUGE;
        for (PanelPartType type : PanelPartType.values())
            if (type.getSerializedName().equals(name)) return type;
        return GAUGE;
    }

    @Override
    public String getSerializedName() {
        // Lang.asId lowercases the constant name, so GAUGE becomes "gauge". byName compares
        // against this form.
        return Lang.asId(name());
    }

    /** Number of colors in the palette. */
    public static final int PALETTE_COLORS = 35;
}
