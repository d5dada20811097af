/*
 * Adapts the schedule editor for postal entries. While a PostalEntry destination is edited with no
 * wait condition open, the editor background uses tall art, and the player inventory background
 * and its title move down 20 pixels. Hovered second-row slots also show tooltips in that state.
 * The tall flag is set or cleared in updateEditorSubwidgets and cleared in stopEditing. The
 * station box taken from PostRowWidgets gets destination suggestions and routes its edits to the
 * screen's destination handler.
 */
package com.rallarel.loconautics.mixin.client.schedule;

import com.rallarel.loconautics.content.schedule.ScheduleEditorArt;
import com.rallarel.loconautics.content.trainmail.PostRowWidgets;
import com.rallarel.loconautics.content.trainmail.PostalEntry;
import com.rallarel.loconautics.content.trainmail.PostalOrder;
import com.simibubi.create.content.trains.schedule.DestinationSuggestions;
import com.simibubi.create.content.trains.schedule.IScheduleInput;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.content.trains.schedule.destination.ScheduleInstruction;
import com.simibubi.create.foundation.gui.AllGuiTextures;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.List;

import net.createmod.catnip.data.IntAttached;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ScheduleScreen.class)
public abstract class SchedulePostalScreenMixin extends AbstractSimiContainerScreen<ScheduleMenu> {

	@Shadow
	private ScheduleInstruction editingDestination;
	@Shadow
	private ScheduleWaitCondition editingCondition;
	@Shadow
	private DestinationSuggestions destinationSuggestions;
	@Shadow
	protected abstract List<IntAttached<String>> getViableStations(IScheduleInput field);
	@Shadow
	protected abstract void onDestinationEdited(String s);
	@Shadow
	protected abstract void renderActionTooltip(GuiGraphics graphics, List<Component> tooltip, int mouseX, int mouseY);

	private SchedulePostalScreenMixin(ScheduleMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
	}

	@Unique
	private boolean loconautics$postal() {
		// The postal layout applies only while a destination, not a condition, is being edited and
		// that destination is a PostalEntry. Every render hook below depends on this test.
		return editingCondition == null && editingDestination instanceof PostalEntry;
	}

	// keeps the postal instruction type at the end of the instruction list
	@Inject(method = "startEditing", at = @At("HEAD"))
	private void loconautics$postalLast(CallbackInfo ci) {
		PostalOrder.moveLast(Schedule.INSTRUCTION_TYPES);
	}

	// switches the editor art to the tall variant for postal entries and, once the
	// station box exists, attaches a destination suggestion list to it
	@Inject(method = "updateEditorSubwidgets", at = @At("RETURN"))
	private void loconautics$postalRows(IScheduleInput field, CallbackInfo ci) {
		// setTall runs for every field, postal or not, so moving from a postal entry to another
		// field returns to the flat art.
		boolean postal = field instanceof PostalEntry;
		ScheduleEditorArt.setTall(menu, postal);

		// The station box is taken on every call, even for non-postal fields; suggestions are
		// attached only when the field is postal and a box was returned.
		EditBox stationBox = PostRowWidgets.takeStationBox();
		if (!postal || stationBox == null)
			return;

		// Replaces the screen's current suggestions with a list bound to the station box, filled
		// with the stations viable for this field and placed relative to topPos + 33.
		destinationSuggestions = new DestinationSuggestions(minecraft, this, stationBox, font,
			getViableStations(field), false, topPos + 33);
		destinationSuggestions.setAllowSuggestions(true);
		destinationSuggestions.updateCommandInfo();

		// Typing in the station box is passed to the screen's onDestinationEdited handler.
		stationBox.setResponder(this::onDestinationEdited);
	}

	@Inject(method = "stopEditing", at = @At("HEAD"))
	private void loconautics$flatAgain(CallbackInfo ci) {
		// Clears the tall flag at the start of stopEditing, so the next edit begins from the flat
		// art unless updateEditorSubwidgets sets it again.
		ScheduleEditorArt.setTall(menu, false);
	}

	// The plain cards keep the flat art unchanged; the tall art only
	// appears while editing a postal entry
	@Redirect(method = "renderBg", at = @At(
		value = "INVOKE",
		target = "Lcom/simibubi/create/foundation/gui/AllGuiTextures;render(Lnet/minecraft/client/gui/GuiGraphics;II)V",
		ordinal = 1
	))
	private void loconautics$editorArt(AllGuiTextures texture, GuiGraphics graphics, int x, int y) {
		// Replaces the second AllGuiTextures.render call in renderBg (ordinal 1, counted from
		// zero).
		if (loconautics$postal())
			ScheduleEditorArt.renderEditor(graphics, x, y);
		else
			texture.render(graphics, x, y);
	}

	@Redirect(method = "renderBg", at = @At(
		value = "INVOKE",
		target = "Lcom/simibubi/create/foundation/gui/AllGuiTextures;render(Lnet/minecraft/client/gui/GuiGraphics;II)V",
		ordinal = 2
	))
	private void loconautics$inventoryArt(AllGuiTextures texture, GuiGraphics graphics, int x, int y) {
		// The third texture render in renderBg (ordinal 2) is drawn 20 pixels lower in postal
		// mode. The title hook below adds the same 20, keeping the title and the background
		// aligned.
		texture.render(graphics, x, loconautics$postal() ? y + 20 : y);
	}

	@ModifyArg(method = "renderBg", at = @At(
		value = "INVOKE",
		target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)I"
	), index = 3)
	private int loconautics$inventoryTitle(int y) {
		// Index 3 is the y argument of drawString. With no ordinal, this shift applies to every
		// matching drawString call in renderBg.
		return loconautics$postal() ? y + 20 : y;
	}

	// hovered second-row slots show their tooltip
	@Inject(method = "renderForeground", at = @At("RETURN"))
	private void loconautics$addressTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks,
		CallbackInfo ci
	) {
		if (!loconautics$postal())
			return;

		// The cast relies on loconautics$postal() having confirmed a PostalEntry. A null result
		// means no second-row slot is hovered, so no tooltip is drawn.
		List<Component> tooltip = PostRowWidgets.secondRowTooltip(
			((PostalEntry) editingDestination).loconautics$delivers(), leftPos, topPos, mouseX, mouseY);
		if (tooltip != null)
			renderActionTooltip(graphics, tooltip, mouseX, mouseY);
	}
}
