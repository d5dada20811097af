/*
 * Draws a mock track station screen on top of a ponder scene, switching between an idle layout and
 * an assembly layout. Scene builders call show, assembly, press and hide, which only queue
 * instructions. The fields screen and pressing change when playback reaches those instructions,
 * and tick then advances the fade value. All drawing happens in drawDeferred, which reads that
 * state every frame and repositions the buttons relative to the current screen size.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.client.gui.SableButtonIcon;
import com.mojang.blaze3d.systems.RenderSystem;
import com.simibubi.create.content.trains.station.WideIconButton;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.ponder.CreateSceneBuilder;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.function.Consumer;

import net.createmod.catnip.animation.LerpedFloat;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.element.AnimatedOverlayElementBase;
import net.createmod.ponder.foundation.ui.PonderUI;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A mock of Create's track station screen drawn over a ponder scene, with an idle and an assembly screen; button presses are cued through scene instructions. */
public final class StationGui extends AnimatedOverlayElementBase implements DeferredGui {

	private static final int IDLE = 0, ASSEMBLY = 1;
	private static final int OUTLINE_COLOR = 0xFF7CE08A;
	private static final String NAME = "Track Station";

	/**
	 * The positions given here are overwritten by place on every frame, so only each button's icon
	 * and size matter.
	 */
	private final WideIconButton newTrain = new WideIconButton(84, 65, AllGuiTextures.I_NEW_TRAIN);
	private final WideIconButton sable = new WideIconButton(0, 0, SableButtonIcon.INSTANCE);
	private final WideIconButton assemble = new WideIconButton(0, 0, AllGuiTextures.I_ASSEMBLE_TRAIN);
	private final IconButton cancel = new IconButton(73, 0, AllIcons.I_DISABLE);
	private final IconButton confirm = new IconButton(0, 0, AllIcons.I_CONFIRM);
	private final IconButton close = new IconButton(0, 0, AllIcons.I_PRIORITY_VERY_LOW);

	private int screen = IDLE;
	/**
	 * Drives the pressed look of newTrain on the idle screen and of sable on the assembly screen.
	 */
	private boolean pressing;

	public static StationGui open() {
		return new StationGui();
	}

	/**
	 * The lambda runs when the scene plays, not while it is built. Each playback therefore resets
	 * to the idle screen, adds this element and fades in from zero.
	 */
	public void show(CreateSceneBuilder scene) {
		scene.addInstruction((Consumer<PonderScene>) ponder -> {
			screen = IDLE;
			pressing = false;
			ponder.addElement(this);
			setVisible(true);
			fade.startWithValue(0);
			fade.chase(1, .4f, LerpedFloat.Chaser.EXP);
		});
	}

	public void hide(CreateSceneBuilder scene) {
		scene.addInstruction((Consumer<PonderScene>) ponder -> fade.chase(0, .4f, LerpedFloat.Chaser.EXP));
	}

	/** Swaps to the assembly screen; its buttons start raised. */
	public void assembly(CreateSceneBuilder scene) {
		scene.addInstruction((Consumer<PonderScene>) ponder -> {
			screen = ASSEMBLY;
			pressing = false;
		});
	}

	public void press(CreateSceneBuilder scene, boolean down) {
		scene.addInstruction((Consumer<PonderScene>) ponder -> pressing = down);
	}

	@Override
	public void tick(PonderScene scene) {
		fade.tickChaser();
	}

	@Override
	public void reset(PonderScene scene) {
		// Sets the fade to zero and chases zero, so a restarted scene keeps the screen hidden
		// until show runs again.
		screen = IDLE;
		pressing = false;
		fade.startWithValue(0);
		fade.chase(0, .4f, LerpedFloat.Chaser.EXP);
	}

	@Override
	public void render(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTicks, float fade) {}

	@Override
	public void drawDeferred(PonderScene scene, PonderUI ui, GuiGraphics graphics, float partialTicks, float fade) {
		// Skips frames that are nearly invisible (fade below 1/16) and frames drawn for a scene
		// other than the active one.
		if (fade < .0625f)
			return;
		if (ui.getActiveScene() != scene)
			return;
		GuiPonder.stamp();
		AllGuiTextures background = screen == IDLE ? AllGuiTextures.STATION : AllGuiTextures.STATION_ASSEMBLING;
		// Centres the texture on two fifths of the width and 10 pixels above the vertical middle.
		// For a 400 wide UI and a 200 wide texture, x = 160 - 100 = 60.
		int x = (ui.width * 2 / 5) - background.getWidth() / 2;
		int y = (ui.height - background.getHeight()) / 2 - 10;
		Font font = Minecraft.getInstance().font;
		graphics.pose().pushPose();
		// The z offset of 50 lifts the screen above the scene, and popPose at the end undoes it.
		graphics.pose().translate(0, 0, 50);
		RenderSystem.enableBlend();
		// Only the background takes the fade alpha; the colour returns to opaque before any text
		// is drawn.
		graphics.setColor(1, 1, 1, fade);
		background.render(graphics, x, y);
		graphics.setColor(1, 1, 1, 1);

		// Buttons appear only once the fade passes 0.9, so they are never drawn half faded.
		boolean buttons = fade > .9f;
		if (screen == IDLE) {
			// Centres the name together with a 10 pixel slot for the edit icon. With a 200 wide
			// texture and a 60 wide name, nameEnd = x + 100 - 35 + 65 = x + 130. The name then
			// spans x + 65 to x + 125, and the icon starts 5 pixels after it.
			int nameEnd = x + background.getWidth() / 2 - (font.width(NAME) + 10) / 2 + font.width(NAME) + 5;
			graphics.drawString(font, NAME, nameEnd - font.width(NAME) - 5, y + 5, 0x592424, false);
			AllGuiTextures.STATION_EDIT_NAME.render(graphics, nameEnd, y + 1);
			Component idle = CreateLang.translateDirect("station.idle");
			graphics.drawString(font, idle, x + 97 - font.width(idle) / 2, y + 47, 0x7A7A7A, false);
			if (buttons) {
				place(confirm, x + background.getWidth() - 33, y + background.getHeight() - 24);
				place(newTrain, x + 84, y + 65);
				draw(graphics, confirm, false);
				draw(graphics, newTrain, pressing);
			}
		} else {
			Component title = CreateLang.translateDirect("station.assembly_title");
			graphics.drawString(font, title, x + background.getWidth() / 2 - font.width(title) / 2, y + 4, 0x0E2233, false);
			Component required = CreateLang.translateDirect("station.more_bogeys", 2);
			graphics.drawString(font, required, x + 97 - font.width(required) / 2, y + 47, 0x7A7A7A, false);
			graphics.drawWordWrap(font, CreateLang.translateDirect("station.how_to"), x + 28, y + 62, 134, 0x7A7A7A);
			graphics.drawWordWrap(font, CreateLang.translateDirect("station.how_to_1"), x + 28, y + 94, 134, 0x7A7A7A);
			graphics.drawWordWrap(font, CreateLang.translateDirect("station.how_to_2"), x + 28, y + 117, 138, 0x7A7A7A);
			if (buttons) {
				int row = y + background.getHeight() - 24;
				// Centres a 76 pixel row, shifted 8 pixels left. With width 200, first = x + 62 -
				// 8 = x + 54, and cancel and assemble follow at offsets 29 and 50.
				int first = x + (background.getWidth() - 76) / 2 - 8;
				place(sable, first, row);
				place(cancel, first + 29, row);
				place(assemble, first + 50, row);
				place(close, x + background.getWidth() - 33, row);
				draw(graphics, close, false);
				draw(graphics, sable, pressing);
				draw(graphics, cancel, false);
				draw(graphics, assemble, false);
			}
		}
		graphics.pose().popPose();
	}

	private static void place(IconButton button, int x, int y) {
		button.setX(x);
		button.setY(y);
	}

	/** Renders a dummy button: a pressed one gets the mouse inside it for the hover look plus an outline, otherwise the mouse is kept off at -100. */
	private static void draw(GuiGraphics graphics, IconButton button, boolean pressed) {
		button.render(graphics, pressed ? button.getX() + 2 : -100, pressed ? button.getY() + 2 : -100, 0);
		// The outline sits one pixel outside the button on every side.
		if (pressed)
			graphics.renderOutline(button.getX() - 1, button.getY() - 1, button.getWidth() + 2, button.getHeight() + 2, OUTLINE_COLOR);
	}

}
