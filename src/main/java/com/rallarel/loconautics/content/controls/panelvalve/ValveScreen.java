package com.rallarel.loconautics.content.controls.panelvalve;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.foundation.ui.NoBlurScreen;
import com.rallarel.loconautics.network.packets.controls.ValveTurnPacket;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * The valve's turn dial: the {@code valve/overlay.png} panel with the {@code bg.png} wheel rotated
 * over it and the angle drawn as digits above. Moving the cursor aims the wheel; releasing the use
 * key sends the final angle and closes. The game keeps running behind it ({@link #isPauseScreen()}
 * false).
 */
public class ValveScreen extends NoBlurScreen {
	private static final ResourceLocation OVERLAY = LoconauticsConstants.id("textures/gui/valve/overlay.png");
	/** The rotating wheel texture. */
	private static final ResourceLocation WHEEL = LoconauticsConstants.id("textures/gui/valve/bg.png");

	private static final int PANEL_W = 123, PANEL_H = 121;
	private static final int SHEET = 256;
	/** The dial's center and the wheel's size, in panel pixels. */
	private static final int DIAL_CX = 64, DIAL_CY = 64, WHEEL_SIZE = 128;
	/** Cursor distance from the center below which it doesn't aim the wheel. */
	private static final int DEAD_ZONE = 14;
	/** Digit sprites on the overlay sheet and their placement above the panel. */
	private static final int READOUT_LIFT = 6, DIGIT_U = 0, DIGIT_V = 153, DIGIT_W = 5, DIGIT_H = 7, DIGIT_ADVANCE = 6;

	private final BlockPos panelPos;
	private final PanelSlot slot;

	/** The angle turned to. */
	private float degrees;
	/** Last sent whole angle, so a settling turn doesn't flood the wire. */
	private int sentDegrees;
	/**
	 * Ensures the final packet goes out once, since both tick() and mouseReleased can close the
	 * screen.
	 */
	private boolean closing;
	private int guiLeft, guiTop;

	private ValveScreen(BlockPos panelPos, PanelSlot slot, float degrees) {
		super(Component.translatable("gui.loconautics.valve"));
		this.panelPos = panelPos;
		this.slot = slot;
		// Clamped rather than wrapped, so a full turn opens at 360, not 0.
		this.degrees = ValvePart.clamp(degrees);
		// Seeded with the opening angle so the first small move doesn't resend it.
		this.sentDegrees = Mth.floor(this.degrees);
	}

	public static void open(BlockPos panelPos, PanelSlot slot, float degrees) {
		Minecraft.getInstance().setScreen(new ValveScreen(panelPos, slot, degrees));
	}

	@Override
	protected void init() {
		guiLeft = (width - PANEL_W) / 2;
		guiTop = (height - PANEL_H) / 2;
	}

	private int centerX() {
		return guiLeft + DIAL_CX;
	}

	private int centerY() {
		return guiTop + DIAL_CY;
	}

	/** Aim the wheel at the cursor, measured clockwise from straight up. */
	private void turnTo(double mouseX, double mouseY) {
		double dx = mouseX - centerX(), dy = mouseY - centerY();
		// Near the centre the cursor angle swings wildly, so small distances are ignored.
		if (dx * dx + dy * dy < DEAD_ZONE * DEAD_ZONE)
			return;
		// atan2(dx, -dy) is 0 straight up and grows clockwise because screen y grows downward. A
		// cursor directly right of centre aims at 90.
		float aimed = ValvePart.wrap((float) Math.toDegrees(Math.atan2(dx, -dy)));
		// shift snaps the aim onto the valve's notches
		if (hasShiftDown())
			aimed = ValvePart.wrap(Math.round(aimed / ValvePart.SNAP) * ValvePart.SNAP);
		// turn the short way towards the aim, stopping at 0 and at a full turn
		degrees = Mth.clamp(degrees + Mth.degreesDifference(degrees, aimed), 0, ValvePart.FULL_TURN);
		sendIfMoved();
	}

	private void sendIfMoved() {
		// Only whole degrees travel, matching the int in ValveTurnPacket.
		int whole = Mth.floor(degrees);
		if (whole == sentDegrees)
			return;

		sentDegrees = whole;
		PacketDistributor.sendToServer(new ValveTurnPacket(panelPos, slot.ordinal(), whole));
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.blit(OVERLAY, guiLeft, guiTop, 0, 0, PANEL_W, PANEL_H, SHEET, SHEET);

		PoseStack ms = graphics.pose();
		ms.pushPose();
		ms.translate(centerX(), centerY(), 0);
		// With y pointing down, a positive Z rotation turns clockwise on screen, matching turnTo's
		// measure.
		ms.mulPose(Axis.ZP.rotationDegrees(degrees));
		// Pulls the 128-pixel wheel back by half its size so its middle sits on the dial centre.
		ms.translate(-DIAL_CX, -DIAL_CY, 0);
		graphics.blit(WHEEL, 0, 0, 0, 0, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE, WHEEL_SIZE);
		ms.popPose();

		drawReadout(graphics, Mth.floor(degrees));
		super.render(graphics, mouseX, mouseY, partialTick);
	}

	/** Draw the angle as sprite digits, centred above the dial. */
	private void drawReadout(GuiGraphics graphics, int value) {
		String text = Integer.toString(value);
		// The trailing gap after the last digit is dropped, e.g. 270 is 3 * 6 - 1 = 17 pixels
		// wide.
		int width = text.length() * DIGIT_ADVANCE - 1;
		int x = centerX() - width / 2;
		for (int i = 0; i < text.length(); i++) {
			// degrees stays in 0-360, so the value is never negative and every character is a
			// digit.
			int digit = text.charAt(i) - '0';
			graphics.blit(OVERLAY, x + i * DIGIT_ADVANCE, guiTop - READOUT_LIFT,
					DIGIT_U + digit * DIGIT_ADVANCE, DIGIT_V, DIGIT_W, DIGIT_H, SHEET, SHEET);
		}
	}

	/**
	 * Close once the use key is seen up, in case its release never reaches the screen.
	 */
	@Override
	public void tick() {
		if (!useHeld())
			onClose();
	}

	private static boolean useHeld() {
		InputConstants.Key key = Minecraft.getInstance().options.keyUse.getKey();
		long window = Minecraft.getInstance().getWindow().getWindow();
		// The use key can be bound to a mouse button or a keyboard key, and GLFW polls them
		// differently.
		return key.getType() == InputConstants.Type.MOUSE
				? GLFW.glfwGetMouseButton(window, key.getValue()) == GLFW.GLFW_PRESS
				: InputConstants.isKeyDown(window, key.getValue());
	}

	@Override
	public void mouseMoved(double mouseX, double mouseY) {
		turnTo(mouseX, mouseY);
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
		turnTo(mouseX, mouseY);
		return true;
	}

	/** Releasing use is leaving - commit the angle and shut. */
	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button) {
		if (Minecraft.getInstance().options.keyUse.matchesMouse(button))
			onClose();
		return true;
	}

	/** Any exit sends the final angle before closing, once. */
	@Override
	public void onClose() {
		if (closing)
			return;

		closing = true;
		// Always sent, even when equal to the last sent angle, so the server gets the resting
		// value.
		PacketDistributor.sendToServer(new ValveTurnPacket(panelPos, slot.ordinal(), Mth.floor(degrees)));
		super.onClose();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}
}
