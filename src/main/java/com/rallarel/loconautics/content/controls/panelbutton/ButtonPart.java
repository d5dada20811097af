/*
 * Panel push button kept as an immutable record: every change builds a new ButtonPart, and use
 * hands it to the panel through replacePart. use stamps pressedUntil as the current game time plus
 * PRESS_TICKS. pressed and signal compare the live game time against that stamp, and serverTick
 * plays the release click on the tick the hold ends and drives the linked position with the
 * current signal. read and write round-trip state and appearance through NBT, and asStack turns
 * the part back into an item that carries only its link.
 */
package com.rallarel.loconautics.content.controls.panelbutton;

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
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Timed push button.
 *
 * <p>One click switches the signal <em>on</em> for {@link #PRESS_TICKS}
 * (1 s) before it releases - the hold is anchored to game time by
 * {@link #pressedUntil} instead of a tick counter.
 */
public record ButtonPart(long pressedUntil, @Nullable BlockPos link,
                         int body, int capColor, int style, int options) implements RedstoneLinkedPart {

    /**
     * Twenty ticks is one second at the normal tick rate; a click at game time 1000 stores 1020,
     * so ticks 1000 to 1019 read as pressed.
     */
    public static final int PRESS_TICKS = 20;
    /**
     * Full redstone strength, sent for the whole hold.
     */
    public static final int SIGNAL = 15;
    public static final int DEFAULT_BODY = 3;
    public static final int DEFAULT_CAP_COLOR = 0;
    public static final int DEFAULT_STYLE = 0;
    public static final int DEFAULT_OPTIONS = PanelStyles.BUTTON.defaultOptions();

    /**
     * getLong returns 0 for an absent PressedUntil, so a tag without it loads as released.
     */
    public static ButtonPart read(CompoundTag tag) {
        int style = PanelPartNbt.readStyle(tag, PanelStyles.BUTTON, DEFAULT_STYLE);
        return new ButtonPart(tag.getLong("PressedUntil"), PanelPartNbt.readLink(tag),
                PanelPartNbt.readBody(tag, DEFAULT_BODY),
                PanelPartNbt.readColor(tag, "CapColor", DEFAULT_CAP_COLOR), style,
                PanelPartNbt.readOptions(tag, PanelStyles.BUTTON, DEFAULT_OPTIONS));
    }

    /**
     * A null level counts as released, and the strict comparison ends the hold exactly at
     * pressedUntil.
     */
    public boolean pressed(@Nullable Level level) {
        return level != null && level.getGameTime() < pressedUntil;
    }

    /** The options in effect for the current style. */
    public int shownOptions() {
        return PanelStyles.BUTTON.effectiveOptions(options, style);
    }

    @Override
    public PanelGlass glass() {
        // Glass is shown only when the BUTTON_GLASS option is set in the effective options;
        // otherwise the part reports no glass by returning null.
        return PanelStyles.BUTTON.isOn(shownOptions(),
                PanelStyles.BUTTON_GLASS) ? PanelGlass.BODY : null;
    }

    @Override
    public PanelPart relocated(Level level, BlockPos shift, boolean copied) {
        // pressedUntil is kept, so a moved or copied button continues its current hold; only the
        // link is shifted through PanelPart.follow.
        return new ButtonPart(pressedUntil,
                PanelPart.follow(level, link, shift, copied), body, capColor, style, options);
    }

    @Override
    public PanelPartType type() {
        return PanelPartType.BUTTON;
    }

    @Override
    public void write(CompoundTag tag) {
        // The absolute game time is stored rather than the remaining ticks, so a hold resumes
        // correctly against the same world clock after loading.
        tag.putLong("PressedUntil", pressedUntil);
        PanelPartNbt.writeAppearance(tag, link, body, "CapColor", capColor, style, options);
    }

    @Override
    public ItemStack asStack() {
        ItemStack stack = new ItemStack(BoilerBlocks.GAUGE_BUTTON_ITEM.get());
        // The pressed state is deliberately NOT carried into the item - a button
        // placed back into a panel starts released, never already-lit.
        if (link != null) {
            // Without a link the component is left off and the item is unbound.
            stack.set(LoconauticsRegistries.BUTTON_TARGET.get(), link);
        }
        return stack;
    }

    @Override
    public void serverTick(PanelBlockEntity panel, PanelSlot slot) {
        Level level = panel.getLevel();
        if (level == null) return;
        // Release click on the tick the hold ends.
        if (level.getGameTime() == pressedUntil) {
            level.playSound(null, panel.getBlockPos(), SoundEvents.STONE_BUTTON_CLICK_OFF,
                    SoundSource.BLOCKS, 0.35f, 1.4f);
        }
        // The release sound above still plays for an unlinked button; only driving the link needs
        // one.
        if (link == null) return;
        // A copy of this button without its link is passed along with the current signal.
        driveLink(panel, slot, level, link,
                new ButtonPart(pressedUntil, null, body, capColor, style, options),
                signal(level));
    }

    @Override
    public int signal(Level level) {
        // This gives 15 during the hold and 0 otherwise, the value that serverTick passes on.
        return pressed(level) ? SIGNAL : 0;
    }

    @Override
    public InteractionResult use(PanelBlockEntity panel, PanelSlot slot, Player player) {
        // Every click starts a fresh full hold window, also while already pressed.
        Level level = panel.getLevel();
        if (level == null) return InteractionResult.PASS;
        // A second click at 1010, while the button is held until 1020, moves the end to 1030;
        // holds restart rather than add up.
        panel.replacePart(slot, new ButtonPart(level.getGameTime() + PRESS_TICKS, link,
                body, capColor, style, options));
        level.playSound(null, panel.getBlockPos(), SoundEvents.STONE_BUTTON_CLICK_ON,
                SoundSource.BLOCKS, 0.35f, 1.4f);
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult configure(PanelBlockEntity panel, PanelSlot slot, Player player) {
        // Configuring opens the frequency menu for this panel position and slot instead of
        // pressing.
        PanelFrequencyMenu.open(player, panel.getBlockPos(), slot);
        return InteractionResult.CONSUME;
    }

    @Override
    public float animationTarget(PanelBlockEntity panel) {
        // The target is 1 while held and 0 once released; the renderer sinks the cap by this
        // chased value times its travel.
        return pressed(panel.getLevel()) ? 1f : 0f;
    }

    @Override
    public double chaseSpeed() {
        // Fast chase so the cap snaps between pressed and released.
        return 0.45;
    }

    @Override
    public void addToGoggleTooltip(PanelBlockEntity panel, List<Component> tooltip) {
        LoconauticsLang.translate("gui.goggles.button_stats").forGoggles(tooltip);
        // An unconnected button shows the disconnected line and skips the pressed state.
        if (!connected(panel)) {
            PanelPart.addDisconnected(tooltip);
            return;
        }
        boolean pressed = pressed(panel.getLevel());
        // The state line is indented one level under the heading and coloured green while pressed.
        LoconauticsLang.translate(pressed ? "gui.goggles.button_pressed" : "gui.goggles.button_released")
                .style(pressed ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                .forGoggles(tooltip, 1);
    }

    @Override
    @Nullable
    public BlockPos link() {
        return link;
    }
}
