/*
 * A record that keeps a lever's power, link and appearance, stores them in NBT, and restores them
 * through read, which clamps power into 0..15. On the client, clientUse starts a
 * LeverHoldInteraction seeded with the current power and the slot's inversion, and that hold sends
 * LeverSetPacket updates as the mouse moves. On the server, serverTick pushes the power onto the
 * bound link, while use only consumes the click. The goggle tooltip and the animation target both
 * read the same stored power.
 */
package com.rallarel.loconautics.content.controls.panellever;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelPartNbt;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.RedstoneLinkedPart;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/// A lever in a panel slot. It outputs the power it holds ({@link #power}) and,
/// when bound to a relay via {@link #link}, drives that relay's link to match.
///
/// Players set the power by right-clicking to grab the lever, steering it with
/// {@link LeverHoldInteraction}.
public record LeverPart(int power, @Nullable BlockPos link, int body, int knobColor, int style, int options) implements RedstoneLinkedPart {

    /**
     * Top of the power range: clamp caps at it, fraction divides by it, and the hold bar and
     * tooltip use it as their scale.
     */
    public static final int MAX_POWER = 15;
    public static final int DEFAULT_BODY = 3;
    public static final int DEFAULT_KNOB_COLOR = 0;
    public static final int DEFAULT_STYLE = 0;
    /**
     * Taken from the lever style set, so the default follows whatever options that set declares.
     */
    public static final int DEFAULT_OPTIONS = PanelStyles.LEVER.defaultOptions();

    /**
     * For example, -3 becomes 0 and 20 becomes 15; read and LeverHoldInteraction.grab both pass
     * power through here.
     */
    public static int clamp(int power) {
        return Mth.clamp(power, 0, MAX_POWER);
    }

    public static LeverPart read(CompoundTag tag) {
        int style = PanelPartNbt.readStyle(tag, PanelStyles.LEVER, DEFAULT_STYLE);
        // A tag with no Power key reads as 0, which is CompoundTag.getInt's default, so the lever
        // comes back off.
        return new LeverPart(clamp(tag.getInt("Power")), PanelPartNbt.readLink(tag), PanelPartNbt.readBody(tag, DEFAULT_BODY), PanelPartNbt.readColor(tag, "KnobColor", DEFAULT_KNOB_COLOR), style, PanelPartNbt.readOptions(tag, PanelStyles.LEVER, DEFAULT_OPTIONS));
    }

    public float fraction() {
        // For example, power 6 gives 6 / 15 = 0.4; the cast to float keeps integer division from
        // turning every value below 15 into 0.
        return power / (float) MAX_POWER;
    }

    /// Options resolved for this part's current style.
    public int shownOptions() {
        // The raw options are kept as stored, and the values that take effect are worked out
        // against the current style each time.
        return PanelStyles.LEVER.effectiveOptions(options, style);
    }

    @Override
    public PanelPart relocated(Level level, BlockPos delta, boolean clearIf) {
        // Only the link is moved, through PanelPart.follow with the offset and clearIf; power and
        // appearance are copied unchanged.
        return new LeverPart(power, PanelPart.follow(level, link, delta, clearIf), body, knobColor, style, options);
    }

    @Override
    public PanelPartType type() {
        return PanelPartType.LEVER;
    }

    @Override
    public void write(CompoundTag tag) {
        // Power is written as it is held; the clamp is applied only when the tag is read back.
        tag.putInt("Power", power);
        PanelPartNbt.writeAppearance(tag, link, body, "KnobColor", knobColor, style, options);
    }

    @Override
    public ItemStack asStack() {
        ItemStack stack = new ItemStack((ItemLike) BoilerBlocks.GAUGE_LEVER_ITEM.get());
        // With a null link the stack gets no target component, so the item comes out unbound.
        if (link != null) stack.set(LoconauticsRegistries.LEVER_TARGET.get(), link);
        return stack;
    }

    @Override
    public void serverTick(PanelBlockEntity panel, PanelSlot slot) {
        Level level = panel.getLevel();
        // An unbound lever drives no link, but signal still reports its power.
        if (link == null || level == null) return;

        // Drive the bound relay's link frequency to the lever's power so the
        // panel becomes a real redstone-link transmitter.
        driveLink(panel, slot, level, link, new LeverPart(power, null, body, knobColor, style, options), power);
    }

    @Override
    public int signal(Level level) {
        // Raw power, with no inversion applied; the slot's inversion is read from the panel only
        // when a hold begins.
        return power;
    }

    @Override
    public InteractionResult use(PanelBlockEntity panel, PanelSlot slot, Player player) {
        // The click is consumed without changing power; changes arrive through the hold's
        // LeverSetPacket.
        return InteractionResult.CONSUME;
    }

    @Override
    public void clientUse(PanelBlockEntity panel, PanelSlot slot, Player player) {
        // A hold starts only for the local player, and grab itself refuses while another hold is
        // already active.
        if (panel.getLevel() == null || !player.isLocalPlayer()) return;

        // Right-click grabs the lever: it holds the panel slot and the player
        // steers the signal with the mouse until they release. Seeded with the
        // current power and polarity so the visual tracks instantly.
        LeverHoldInteraction.grab(panel.getLevel(), player, panel.getBlockPos(), slot, power, panel.isInverted(slot), body, knobColor);
    }

    @Override
    public InteractionResult configure(PanelBlockEntity panel, PanelSlot slot, Player player) {
        PanelFrequencyMenu.open(player, panel.getBlockPos(), slot);
        return InteractionResult.CONSUME;
    }

    @Override public float animationTarget(PanelBlockEntity panel) {
        return fraction();
    }

    @Override public double chaseSpeed() {
        // Matches the hold overlay's CHASE factor of 0.4.
        return 0.4;
    }

    @Override
    public void addToGoggleTooltip(PanelBlockEntity panel, List<Component> tooltip) {
        LoconauticsLang.translate("gui.goggles.lever_stats").forGoggles(tooltip);

        // The power line is shown only when the part is connected; otherwise the disconnected
        // notice takes its place.
        if (!connected(panel)) {
            PanelPart.addDisconnected(tooltip);
        } else {
            // For example, power 7 shows "7 / 15" in green, and power 0 shows "0 / 15" in gray.
            LoconauticsLang.builder()
                    .text(power + " / " + MAX_POWER)
                    .style(power > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                    .forGoggles(tooltip, 1);
        }
    }

    @Override
    public @Nullable BlockPos link() {
        return link;
    }
}
