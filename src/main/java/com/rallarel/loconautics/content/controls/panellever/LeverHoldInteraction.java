package com.rallarel.loconautics.content.controls.panellever;

import com.rallarel.loconautics.client.hold.HoldGuiSkins;
import com.rallarel.loconautics.client.hold.HoldInteraction;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.network.packets.controls.LeverSetPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.createmod.catnip.animation.AnimationTickHolder;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The client-side "held" lever: grabbed from a panel, it shows a vertical
 * 0–15 bar. While held, leaving interaction range ends the hold, and moving
 * the mouse forward/backward moves the lever: pushing forward nudges it up
 * (toward 15), pulling back down (toward 0). Every change is reported to the
 * server live so the lever responds in real time. Hold/grab lifecycle is driven
 * by {@link HoldInteraction}; only the lever-specific context and overlay live
 * here.
 */
@OnlyIn(Dist.CLIENT)
public class LeverHoldInteraction extends HoldInteraction {

    /**
     * Only one lever can be held at a time, because all hold state lives on this single client
     * instance.
     */
    private static final LeverHoldInteraction INSTANCE = new LeverHoldInteraction();

    /// Full on-screen length of the bar.
    private static final int BAR_LENGTH = 100;
    /// On-screen thickness of the strip in its unrotated frame.
    private static final int BAR_THICKNESS = 30;
    /// Width of each of the track's end slices.
    private static final int TRACK_END = 7;
    /// Width of one tiled middle piece of the track.
    private static final int TRACK_TILE = 60;
    /// Thickness of the strip's bordered edge bands.
    private static final int STRIP_BORDER = 3;
    /// Height of the track art on the sheet.
    private static final int STRIP_HEIGHT = 13;
    /// Height of the draggable cursor element.
    private static final int CURSOR_HEIGHT = 14;
    /// Width of the cursor's body slice.
    private static final int CURSOR_BODY = 32;
    /// Width of each of the cursor's side caps.
    private static final int CURSOR_CAP = 3;
    /// How far the cursor travels either side of the bar's center.
    private static final int TRAVEL = 40;
    /// Text color drawn on the cursor (UI text, not texture art).
    private static final int TEXT_COLOR = 0x4A3A28;
    /// Easing factor for the on-screen animation toward the current value.
    private static final float CHASE = 0.4f;

    private PanelSlot slot = PanelSlot.BOTTOM_LEFT;
    private boolean inverted;
    private int body, knobColor;
    /// The signal as stamped on the visual: the panel's power at grab time for
    /// instant feedback, then nudged locally alongside reports to the server.
    private int signal, sentSignal;
    /// The true 0–1 control value accumulated from mouse input, before rounding
    /// to the integer signal, so small mouse movements still add up.
    private float value;
    /// The value actually drawn on screen, eased from the last drawn frame toward
    /// the current signal each tick and interpolated between ticks by
    /// {@code partialTicks}, so the bar and cursor glide smoothly.
    private float animatedValue, lastAnimatedValue;

    public static boolean gripped() {
        return INSTANCE.isActive();
    }

    /**
     * Returns false and changes nothing if a lever is already held. The value is seeded from the
     * clamped power so the first mouse movement continues from the lever's real position: power 6
     * gives value 0.4.
     */
    public static boolean grab(Level level, Player player, BlockPos panelPos, PanelSlot slot, int power, boolean inverted, int body, int knobColor) {
        if (INSTANCE.isActive()) return false;
        INSTANCE.slot = slot;
        INSTANCE.inverted = inverted;
        INSTANCE.body = body;
        INSTANCE.knobColor = knobColor;
        INSTANCE.signal = INSTANCE.sentSignal = LeverPart.clamp(power);
        INSTANCE.value = INSTANCE.signal / (float) LeverPart.MAX_POWER;
        // Both animation values start equal so the first frames don't glide in from a stale
        // position.
        INSTANCE.animatedValue = INSTANCE.lastAnimatedValue = INSTANCE.value;
        INSTANCE.startHold(level, player, panelPos);
        return true;
    }

    /// Blits one slice of the track art at on-screen {@code (x, y)} with width
    /// {@code w}: its art is taken from the {@code u} column and flipped
    /// horizontally when {@code mirror} is set.
    /// Three slices run along the strip:
    /// top, one stretched middle, bottom.
    private static void trackSlice(GuiGraphics graphics, ResourceLocation sheet, int x, int y, int h, int u, int w, boolean mirror) {
        // A negative source width flips the slice. Starting the source at u + w keeps the same art
        // columns, just reversed.
        int du = mirror ? -w : w;
        float srcU = mirror ? u + w : u;
        // Only the middle band stretches, and the top and bottom bands keep their art height. With
        // h 24 the middle is 18 pixels, drawn from the 7-pixel middle of the 13-pixel art.
        int middle = h - 2 * STRIP_BORDER;
        int middleSrc = STRIP_HEIGHT - 2 * STRIP_BORDER;
        graphics.blit(sheet, x, y, w, STRIP_BORDER, srcU, 0, du, STRIP_BORDER, 256, 256);
        graphics.blit(sheet, x, y + STRIP_BORDER, w, middle, srcU, STRIP_BORDER, du, middleSrc, 256, 256);
        graphics.blit(sheet, x, y + STRIP_BORDER + middle, w, STRIP_BORDER, srcU, STRIP_BORDER + middleSrc, du, STRIP_BORDER, 256, 256);
    }

    @Override
    public boolean activeTick(Level level, LocalPlayer player) {
        // Returning true ends the hold. That happens when no panel position is held or the player
        // has left interaction range.
        if (getInteractionPos() == null) return true;
        if (!inInteractionRange(player, getInteractionPos().getCenter(), 0.)) return true;

        // Glide the drawn value toward the true one so each signal step slides
        // rather than snaps in.
        lastAnimatedValue = animatedValue;
        // With CHASE 0.4 each tick closes 40% of the remaining gap. A one-step gap of 1/15 shrinks
        // to 60%, then 36%, and so on.
        animatedValue += (signal / (float) LeverPart.MAX_POWER - animatedValue) * CHASE;

        return false;
    }

    @Override
    public boolean activeOnMouseMove(double dx, double dy) {
        // Pitch (forward/back) drives the lever; yaw (side to side) is ignored.
        value = Math.min(1f, Math.max(0f, value - (float) (dy / 180)));

        // Above, 180 units of mouse dy sweep the full 0–1 range, and negative dy (forward) raises
        // the value. Clamping value keeps reversals responsive at either end. Rounding value 0.5
        // gives round(7.5) = 8.
        int s = LeverPart.clamp(Math.round(value * LeverPart.MAX_POWER));
        // Packets go out only when the integer signal changes, so movement within one step sends
        // nothing.
        if (s != signal) {
            signal = s;
            // Stream every signal change so the lever tracks the mouse live.
            PacketDistributor.sendToServer(new LeverSetPacket(getInteractionPos(), slot.ordinal(), signal));
        }
        if (signal != sentSignal)
            sentSignal = signal;

        return true;
    }

    @Override
    public void renderOverlay(GuiGraphics graphics, int width, int height, boolean hideGui) {
        if (hideGui) return;

        HoldGuiSkins.Skin skin = HoldGuiSkins.INSTANCE.get(body, knobColor);
        ResourceLocation sheet = skin.texture();
        // Top-left of the bar in its unrotated frame.
        int x = width / 2 - BAR_LENGTH / 2 + 16;
        int y = height / 2 - BAR_THICKNESS / 2;
        float centerX = x + BAR_LENGTH / 2f;
        float centerY = y + BAR_THICKNESS / 2f;

        // Sub-tick interpolation of the eased value keeps the motion continuous
        // between game ticks instead of stepping once per tick.
        float pt = AnimationTickHolder.getPartialTicks();
        float drawn = Mth.clamp(Mth.lerp(pt, lastAnimatedValue, animatedValue), 0f, 1f);

        PoseStack ms = graphics.pose();
        ms.pushPose();
        // Rotate the whole assembly 90° so the horizontal strip stands upright.
        ms.translate(centerX, centerY, 0);
        // After this rotation the strip's left end is at the top and its right end at the bottom,
        // so x positions below become heights.
        ms.mulPose(Axis.ZP.rotationDegrees(90));
        ms.translate(-centerX, -centerY, 0);

        // Frame corners.
        graphics.blit(sheet, x, y, 65, 14, 4, 4);
        graphics.blit(sheet, x + BAR_LENGTH - 4, y, 70, 14, 4, 4);
        graphics.blit(sheet, x, y + BAR_THICKNESS - 4, 65, 24, 4, 4);
        graphics.blit(sheet, x + BAR_LENGTH - 4, y + BAR_THICKNESS - 4, 70, 24, 4, 4);
        // Left and right edges, stretched between the corners.
        graphics.blit(sheet, x, y + 4, STRIP_BORDER, 22, 65f, 19f, STRIP_BORDER, 4, 256, 256);
        graphics.blit(sheet, x + BAR_LENGTH - STRIP_BORDER, y + 4, STRIP_BORDER, 22, 71f, 19f, STRIP_BORDER, 4, 256, 256);
        // Top and bottom edges.
        graphics.blit(sheet, x + 4, y, 0, 29, 92, STRIP_BORDER);
        graphics.blit(sheet, x + 4, y + BAR_THICKNESS - STRIP_BORDER, 0, 32, 92, STRIP_BORDER);
        // Track inside the frame: an end slice, tiled middle pieces, and the
        // mirrored end slice.
        int trackY = y + STRIP_BORDER;
        int bandHeight = BAR_THICKNESS - 2 * STRIP_BORDER;
        trackSlice(graphics, sheet, x + STRIP_BORDER, trackY, bandHeight, 0, TRACK_END, false);
        // 80 is the track between the end slices: 100 − 2×3 border − 2×7 ends. With 60-pixel tiles
        // that draws one full tile and one 20 wide.
        for (int done = 0; done < 80; done += TRACK_TILE)
            trackSlice(graphics, sheet, x + STRIP_BORDER + TRACK_END + done, trackY, bandHeight, TRACK_END, Math.min(TRACK_TILE, 80 - done), false);
        trackSlice(graphics, sheet, x + BAR_LENGTH - STRIP_BORDER - TRACK_END, trackY, bandHeight, 0, TRACK_END, true);

        // Colored fill, flush inside the border. Positioned from the drawn value
        // so it animates in step with the cursor.
        int fillSpan = 93;
        // For drawn 0.4: round(0.6 × 93) = 56, so fillEnd = x + 59. Non-inverted fills from there
        // to the bottom end. Inverted fills the top part instead.
        int fillEnd = x + STRIP_BORDER + Math.round((1f - drawn) * fillSpan);
        // Alpha 0x44 is ORed onto the skin's tint so the track art shows through the fill.
        int fillColor = 0x44000000 | skin.tint();
        if (inverted)
            graphics.fill(x + STRIP_BORDER, y + STRIP_BORDER, fillEnd, y + BAR_THICKNESS - STRIP_BORDER, fillColor);
        else
            graphics.fill(fillEnd, y + STRIP_BORDER, x + BAR_LENGTH - STRIP_BORDER, y + BAR_THICKNESS - STRIP_BORDER, fillColor);

        // Scale ticks along the strip's sides — brighter and longer every 5.
        for (int i = 0; i <= LeverPart.MAX_POWER; i++) {
            // Tick i sits where the fill ends at power i, with 15 at the top. For i = 5: round(10
            // × 93 / 15) = 62, giving x + 65.
            int tx = x + STRIP_BORDER + Math.round((LeverPart.MAX_POWER - i) * fillSpan / (float) LeverPart.MAX_POWER);
            int color = i % 5 == 0 ? 0x77FFFFFF : 0x33FFFFFF;
            int len = i % 5 == 0 ? 5 : 3;
            graphics.fill(tx, y + STRIP_BORDER, tx + 1, y + STRIP_BORDER + len, color);
            graphics.fill(tx, y + BAR_THICKNESS - STRIP_BORDER - len, tx + 1, y + BAR_THICKNESS - STRIP_BORDER, color);
        }
        ms.popPose();

        // The cursor runs vertically (bottom = off), drawn outside the rotation.
        ms.pushPose();
        // The depth offset puts the cursor in front of the strip drawn above.
        ms.translate(0, 0, 4);
        int cx = Math.round(centerX - CURSOR_BODY / 2f);
        // The cursor center moves up to TRAVEL either side of center. drawn 1 puts it 40 pixels
        // above and drawn 0 puts it 40 below, in step with the rotated fill.
        int cy = Math.round(centerY - (drawn - 0.5f) * 2f * TRAVEL - CURSOR_HEIGHT / 2f);
        graphics.blit(sheet, cx - CURSOR_CAP, cy, 0, STRIP_HEIGHT + 1, CURSOR_CAP, CURSOR_HEIGHT);
        graphics.blit(sheet, cx, cy, CURSOR_CAP + 1, STRIP_HEIGHT + 1, CURSOR_BODY, CURSOR_HEIGHT);
        graphics.blit(sheet, cx + CURSOR_BODY, cy, 61, STRIP_HEIGHT + 1, CURSOR_CAP, CURSOR_HEIGHT);

        // Live number on the cursor, drawn unrotated.
        ms.translate(0, 0, 4);
        // Inverted panels show 15 − signal so the number agrees with the inverted fill. The signal
        // sent to the server is not inverted.
        String label = String.valueOf(inverted ? LeverPart.MAX_POWER - signal : signal);
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, label, Math.round(centerX - font.width(label) / 2f), cy + CURSOR_CAP, TEXT_COLOR, false);
        ms.popPose();
    }
}
