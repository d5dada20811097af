/*
 * An immutable two-state panel part, so every change is made by building a new record, as use does
 * before handing it to panel.replacePart. read and write move the part through NBT, and read
 * forces power to 0 or MAX_POWER. On each server tick a linked part passes its power to driveLink.
 * The power then reaches a transmission as a direction through driveTransmission, and an engine as
 * an inverted value through engineSignal. fraction feeds the lever tilt, and the shown options
 * decide whether the slim glass appears.
 */
package com.rallarel.loconautics.content.controls.panelswitch;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelGlass;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelPartNbt;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panel.RedstoneLinkedPart;
import com.rallarel.loconautics.content.controls.panel.style.PanelStyles;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.registry.LoconauticsSounds;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Transmission Switch 부품. 켜짐/꺼짐 두 상태만 있는 패들 스위치로, 연결된 변속기의 방향을 구동한다.
 *
 * <p>{@code power}는 켜진 상태를 나타내며 {@code 0} 또는 {@link #MAX_POWER}다.
 */
public record SwitchPart(int power, @Nullable BlockPos link, int body, int knobColor, int style, int options) implements RedstoneLinkedPart {

    /** 켜짐 상태의 신호 세기. */
    public static final int MAX_POWER = 15;

    /**
     * Appearance used for newly placed switches and as the fallback when a tag lacks the matching
     * field.
     */
    public static final int DEFAULT_BODY = 3;
    public static final int DEFAULT_KNOB_COLOR = 0;
    public static final int DEFAULT_STYLE = 0;
    public static final int DEFAULT_OPTIONS = PanelStyles.SWITCH.defaultOptions();

    /**
     * Any positive stored Power becomes MAX_POWER, so a tag holding 7 reads back as 15, while 0 or
     * a missing key (getInt gives 0) reads as off.
     */
    public static SwitchPart read(CompoundTag tag) {
        int style = PanelPartNbt.readStyle(tag, PanelStyles.SWITCH, DEFAULT_STYLE);
        return new SwitchPart(
                tag.getInt("Power") > 0 ? MAX_POWER : 0,
                PanelPartNbt.readLink(tag),
                PanelPartNbt.readBody(tag, DEFAULT_BODY),
                PanelPartNbt.readColor(tag, "KnobColor", DEFAULT_KNOB_COLOR),
                style,
                PanelPartNbt.readOptions(tag, PanelStyles.SWITCH, DEFAULT_OPTIONS));
    }

    // ------------------------------------------------------------ stepped

    /** 켜져 있는가. */
    public boolean on() {
        return power > 0;
    }

    /** 레버 회전 비율: 켜짐=1, 꺼짐=0. */
    public float fraction() {
        // Only the two end values are produced here, so the target tilt jumps between fully off
        // and fully on.
        return on() ? 1.0f : 0.0f;
    }

    /** 현재 스타일에서 실제로 적용되는 옵션. */
    public int shownOptions() {
        // The raw options are filtered by the current style, so an option that is set but not
        // allowed by that style counts as off.
        return PanelStyles.SWITCH.effectiveOptions(options, style);
    }

    @Override
    public PanelGlass glass() {
        // Slim glass only when the glass option survives the style filter; otherwise null.
        return PanelStyles.SWITCH.isOn(shownOptions(),
                PanelStyles.SWITCH_GLASS) ? PanelGlass.SLIM : null;
    }

    @Override
    public PanelPart relocated(Level level, BlockPos shift, boolean copied) {
        // Every field carries over unchanged except the link, which PanelPart.follow recomputes
        // from the shift and the copied flag.
        return new SwitchPart(power, PanelPart.follow(level, link, shift, copied), body, knobColor, style, options);
    }

    // --------------------------------------------------------------- part

    @Override
    public PanelPartType type() {
        return PanelPartType.SWITCH;
    }

    @Override
    public void write(CompoundTag tag) {
        tag.putInt("Power", power);
        PanelPartNbt.writeAppearance(tag, link, body, "KnobColor", knobColor, style, options);
    }

    @Override
    public ItemStack asStack() {
        // The dropped stack carries only the link, not power or appearance, which matches partFor
        // creating a default-looking switch on placement.
        ItemStack stack = new ItemStack((ItemLike) BoilerBlocks.GAUGE_SWITCH_ITEM.get());
        if (link != null) {
            stack.set((DataComponentType) LoconauticsRegistries.SWITCH_TARGET.get(), link);
        }
        return stack;
    }

    // -------------------------------------------------------------- logic

    @Override
    public void serverTick(PanelBlockEntity panel, PanelSlot slot) {
        Level level = panel.getLevel();
        // An unlinked switch, or one whose panel has no level yet, drives nothing.
        if (link == null || level == null) {
            return;
        }
        // The part handed to driveLink is a copy with its link cleared, and the current power is
        // passed separately.
        driveLink(panel, slot, level, link, new SwitchPart(power, null, body, knobColor, style, options), power);
    }

    @Override
    public void driveTransmission(TransmissionBlockEntity receiver, int power) {
        // Any positive power selects one direction and 0 selects the other.
        receiver.driveDirectionFromPanel(power > 0);
    }

    /** 신호를 반전해 엔진 신호로 쓴다. */
    @Override
    public int engineSignal(int power) {
        // Inverts the value, so an on switch (15) gives 0 and an off switch gives 15; this assumes
        // power stays within 0..15.
        return 15 - power;
    }

    @Override
    public int signal(Level level) {
        return power;
    }

    @Override
    public InteractionResult use(PanelBlockEntity panel, PanelSlot slot, Player player) {
            Level level = panel.getLevel();
            if (level == null) {
                return InteractionResult.PASS;
            }
            // The client only reports success; the toggle and the sound happen on the server.
            if (level.isClientSide) {
                return InteractionResult.SUCCESS;
            }
            boolean next = !on();
            // Flipping builds a new record with power 15 or 0 and keeps the link and appearance,
            // then swaps it into the same slot.
            panel.replacePart(slot, new SwitchPart(next ? MAX_POWER : 0, link, body, knobColor, style, options));
            // A null player means the sound is sent to everyone nearby, including the user; the
            // pitch is 1.0 when switching on and 0.85 when switching off.
            level.playSound(null, panel.getBlockPos(), LoconauticsSounds.SWITCH_TOGGLE.get(), SoundSource.BLOCKS, 0.6f, next ? 1.0f : 0.85f);
            return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult configure(PanelBlockEntity panel, PanelSlot slot, Player player) {
        // Configuration opens the shared frequency menu for this panel position and slot, whatever
        // the player holds.
        PanelFrequencyMenu.open(player, panel.getBlockPos(), slot);
        return InteractionResult.CONSUME;
    }

    @Override
    public float animationTarget(PanelBlockEntity panel) {
        return fraction();
    }

    @Override
    public double chaseSpeed() {
        return 0.4;
    }

    @Override
    public void addToGoggleTooltip(PanelBlockEntity panel, List<Component> tooltip) {
        LoconauticsLang.translate("gui.goggles.switch_stats").forGoggles(tooltip);
        // A disconnected switch shows only the header and the disconnected line, with no on/off
        // state.
        if (!connected(panel)) {
            PanelPart.addDisconnected(tooltip);
            return;
        }
        LoconauticsLang.translate(on() ? "gui.goggles.switch_on" : "gui.goggles.switch_off")
                .style(on() ? ChatFormatting.GREEN : ChatFormatting.GRAY).forGoggles(tooltip, 1);
    }

    @Nullable
    @Override
    public BlockPos link() {
        return link;
    }
}
