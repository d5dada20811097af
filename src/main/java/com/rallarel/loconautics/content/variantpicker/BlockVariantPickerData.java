/*
 * Holds the client-side state of a block variant picker opened on a target block: the block
 * family's available types, hovered and confirmed type, color and material indices, and eased
 * animation values for the panel and its slots. Confirmed indices select the block that
 * confirmedBlock returns, hovered indices select the one that hoveredBlock returns, and both go
 * through resolve. After changing confirmedTypeIndex, call rebuildColorVariants and clampMaterial
 * so the color row and material choice match the new type.
 */
package com.rallarel.loconautics.content.variantpicker;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class BlockVariantPickerData {

    public final Block targetBlock;
    public final InteractionHand hand;
    public final int familyIndex;
    public final List<BlockVariantRegistry.VariantType> availableTypes;

    /** color variants of the current confirmed type (length == COLOR_COUNT) */
    public Block[] colorVariants = new Block[BlockVariantRegistry.COLOR_COUNT];

    public int hoveredTypeIndex, hoveredColorIndex;
    /**
     * A material index of -1 means no wrapping is chosen, so resolve returns the plain color
     * variant.
     */
    public int hoveredMaterialIndex = -1;
    public int confirmedTypeIndex,  confirmedColorIndex;
    public int confirmedMaterialIndex = -1;


    public boolean open = true;

    public int openTicks = 0;

    public final LerpedFloat panelAlpha = LerpedFloat.linear().startWithValue(0.0);
    public final LerpedFloat panelScale = LerpedFloat.linear().startWithValue(0.85);

    /**
     * One entry per slot: type slots first, then colorSlotIndex(c), then wrappingSlotIndex(m).
     */
    public final LerpedFloat[] appearScale;
    public final LerpedFloat[] hoverScale;

    public final LerpedFloat highlightTypeX  = LerpedFloat.linear();
    public final LerpedFloat highlightColorX = LerpedFloat.linear();
    public final LerpedFloat highlightColorY = LerpedFloat.linear();

    public final LerpedFloat colorGridAlpha = LerpedFloat.linear().startWithValue(1.0);
    public final LerpedFloat nameAlpha      = LerpedFloat.linear().startWithValue(0.0);
    public final LerpedFloat tooltipAlpha   = LerpedFloat.linear().startWithValue(0.0);
    public final LerpedFloat tooltipOffset  = LerpedFloat.linear().startWithValue(4.0);

    public BlockVariantPickerData(Block targetBlock, InteractionHand hand, BlockVariantRegistry.Location loc) {
        this.targetBlock = targetBlock;
        this.hand = hand;
        this.familyIndex = loc.family();
        this.availableTypes = BlockVariantRegistry.family(loc.family());
        this.confirmedTypeIndex = loc.type();
        this.confirmedColorIndex = loc.color();
        this.confirmedMaterialIndex = loc.material();
        this.hoveredTypeIndex = loc.type();
        this.hoveredColorIndex = loc.color();
        this.hoveredMaterialIndex = loc.material();

        // With 3 types, type slots are 0..2, color c sits at 3 + c, and wrapping m at 3 +
        // COLOR_COUNT + m; the eight extra slots cover material indices 0 to 7.
        int slots = availableTypes.size() + BlockVariantRegistry.COLOR_COUNT
                + 8; // wrapping section
        this.appearScale = new LerpedFloat[slots];
        this.hoverScale = new LerpedFloat[slots];
        for (int i = 0; i < slots; i++) {
            appearScale[i] = LerpedFloat.linear().startWithValue(0.6);
            hoverScale[i] = LerpedFloat.linear().startWithValue(1.0);
        }
        // Reads confirmedTypeIndex, so it must run after that field is set above.
        rebuildColorVariants();
    }

    public int typeCount() {
        return availableTypes.size();
    }


    public int materialCount() {
        // Counts materials for the confirmed type, not the hovered one.
        return availableTypes.get(confirmedTypeIndex).materialCount();
    }

    public boolean hasWrappings() {
        return availableTypes.get(confirmedTypeIndex).hasWrappings();
    }

    public Block wrappedVariant(int m) {
        // Can return null when the confirmed type has no wrapped block for this color and
        // material, which clampMaterial checks for.
        return availableTypes.get(confirmedTypeIndex).wrappedAt(confirmedColorIndex, m);
    }

    public int colorSlotIndex(int c) {
        return typeCount() + c;
    }

    public int wrappingSlotIndex(int m) {
        return typeCount() + BlockVariantRegistry.COLOR_COUNT + m;
    }


    public void rebuildColorVariants() {
        BlockVariantRegistry.VariantType type = availableTypes.get(confirmedTypeIndex);
        for (int c = 0; c < BlockVariantRegistry.COLOR_COUNT; c++)
            colorVariants[c] = type.at(c);
    }

    /**
     * Switching types can invalidate the material slot.
     */
    public void clampMaterial() {
        // Example: material 2 is kept only if the newly confirmed type has a wrapped block at the
        // current color and index 2; otherwise the choice falls back to -1.
        if (confirmedMaterialIndex >= 0 && wrappedVariant(confirmedMaterialIndex) == null)
            confirmedMaterialIndex = -1;
        // The hover is reset to the confirmed material even when nothing was cleared.
        hoveredMaterialIndex = confirmedMaterialIndex;
    }

    private Block resolve(int typeIndex, int colorIndex, int materialIndex) {
        BlockVariantRegistry.VariantType type = availableTypes.get(typeIndex);
        // When a material is given but has no wrapped block, this falls through to the unwrapped
        // color variant.
        if (materialIndex >= 0) {
            Block wrapped = type.wrappedAt(colorIndex, materialIndex);
            if (wrapped != null) return wrapped;
        }
        return type.at(colorIndex);
    }

    public Block hoveredBlock() {
        return resolve(hoveredTypeIndex, hoveredColorIndex, hoveredMaterialIndex);
    }

    public Block confirmedBlock() {
        return resolve(confirmedTypeIndex, confirmedColorIndex, confirmedMaterialIndex);
    }
}
