package com.rallarel.loconautics.content.controls.panel;

import com.rallarel.loconautics.foundation.LoconauticsLang;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A part mounted in a panel slot: its type, saved state, drop stack, interaction hooks and the
 * animation the panel renderer drives.
 */
public interface PanelPart {
    /** The part's type. */
    PanelPartType type();

    /** Writes the part's state into {@code tag}. */
    void write(CompoundTag tag);

    /** The stack this part drops as. */
    ItemStack asStack();

    /** Server-side use of the part. */
    InteractionResult use(PanelBlockEntity panel, PanelSlot slot, Player player);

    /** Wrench configuration; PASS leaves the click to the block. */
    default InteractionResult configure(PanelBlockEntity panel, PanelSlot slot, Player player) { return InteractionResult.PASS; }

    /** The value the part's animation chases. */
    float animationTarget(PanelBlockEntity panel);

    /** The part's glass cover, or null when it has none. */
    @Nullable
    default PanelGlass glass() { return null; }

    /** Light this part emits. */
    default float lightLevel(PanelBlockEntity panel, PanelSlot slot) { return 0f; }

    /** Server-side tick. */
    default void serverTick(PanelBlockEntity panel, PanelSlot slot) {}

    /** Called as the part leaves its panel. */
    default void onRemoved(PanelBlockEntity panel) {}

    /** Client-side counterpart of {@link #use}. */
    default void clientUse(PanelBlockEntity panel, PanelSlot slot, Player player) {}

    /** Binds the part from the player's held item; true when the click was consumed. */
    default boolean bindFromHeld(PanelBlockEntity panel, PanelSlot slot, Player player) { return false; }

    /** Whether a click on this part is handled by {@link #use}. */
    default boolean consumesUse() { return true; }

    /** The speed the animation chases its target at. */
    default double chaseSpeed() { return 0.08; }

    /** A fresh animation starting at 0. */
    default LerpedFloat newAnimation() { return LerpedFloat.linear().startWithValue(0); }

    /** Goggle readout lines. */
    default void addToGoggleTooltip(PanelBlockEntity panel, List<Component> tooltip) {}

    /**
     * This part after its panel moved by {@code shift}; {@code copied} tells whether the panel
     * was copied rather than moved. Parts that aim at nothing return themselves.
     */
    default PanelPart relocated(Level level, BlockPos shift, boolean copied) { return this; }

    /** Shifts a bound position when the original spot is now air, else keeps it. */
    @Nullable
    static BlockPos followMoved(Level level, @Nullable BlockPos original, BlockPos shift) {
        // When a move leaves the original spot as air, the position follows the shift. For
        // example, (10,64,5) shifted by (0,0,3) becomes (10,64,8). An unloaded or still occupied
        // spot keeps the original. A null position stays null.
        if (original != null && level.isLoaded(original) && level.getBlockState(original).isAir())
            return original.offset(shift);
        return original;
    }

    /**
     * {@link #followMoved} for moves; for copies the shifted position is used when it holds a
     * block, unless the original still holds a different block.
     */
    @Nullable
    static BlockPos follow(Level level, @Nullable BlockPos original, BlockPos shift, boolean copied) {
        // For a copy, the original usually still stands, so the shifted spot is checked first.
        if (original != null && copied) {
            BlockPos followed = original.offset(shift);
            if (level.isLoaded(followed) && !level.getBlockState(followed).isAir()) {
                // The original is kept when it still holds a block different from the one at the
                // shifted spot. A matching block, or an air or unloaded original, follows the
                // copy.
                if (level.isLoaded(original) && !level.getBlockState(original).isAir()
                        && level.getBlockState(original).getBlock() != level.getBlockState(followed).getBlock())
                    return original;
                return followed;
            }
            // The original is kept when the shifted spot is air or unloaded.
            return original;
        }
        // A null original falls through here and returns null.
        return followMoved(level, original, shift);
    }

    /** The shared disconnection readout. */
    static void addDisconnected(List<Component> tooltip) {
        // The readout is red at goggle indent level 1.
        LoconauticsLang.translate("gui.goggles.panel_disconnected").style(ChatFormatting.RED).forGoggles(tooltip, 1);
    }
}
