/*
 * Logs where a mouse action on the schedule screen lands relative to the schedule cards. After the
 * screen's action handler returns, the mouse position is converted to coordinates inside the card
 * area, and anything outside a narrow column is ignored. Each card's top and height are then
 * rebuilt with fixed layout arithmetic, and one info line is written through the mod logger. Hover
 * lines are deduplicated against the previous line, while clicks always log.
 */
package com.rallarel.loconautics.mixin.client.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.trains.schedule.Schedule;
import com.simibubi.create.content.trains.schedule.ScheduleEntry;
import com.simibubi.create.content.trains.schedule.ScheduleMenu;
import com.simibubi.create.content.trains.schedule.ScheduleScreen;
import com.simibubi.create.content.trains.schedule.condition.ScheduleWaitCondition;
import com.simibubi.create.foundation.gui.menu.AbstractSimiContainerScreen;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ScheduleScreen.class)
public abstract class ScheduleHitTraceMixin extends AbstractSimiContainerScreen<ScheduleMenu> {

	@Shadow
	private LerpedFloat scroll;
	@Shadow
	private Schedule schedule;

	@Unique
	private String loconautics$lastHit = "";

	private ScheduleHitTraceMixin(ScheduleMenu menu, Inventory inv, Component title) {
		super(menu, inv, title);
	}

	/**
	 * Runs at RETURN so the handler's boolean result is available through cir and can be logged as
	 * "handled"; graphics may be null and is never used here.
	 */
	@Inject(method = "action", at = @At("RETURN"))
	private void loconautics$traceHit(@Nullable GuiGraphics graphics, double mouseX, double mouseY, int click,
		CallbackInfoReturnable<Boolean> cir
	) {
		// The 25-pixel offsets make x and rawY relative to the card area. Only x 170..200
		// inclusive and rawY 0..172 are traced; for example, mouse x 300 with leftPos 100 gives x
		// 175, which is inside.
		int x = (int) mouseX - leftPos - 25;
		int rawY = (int) mouseY - topPos - 25;
		if (x < 170 || x > 200 || rawY < 0 || rawY >= 173)
			return;

		// Adding the scroll value (partial tick 0) puts y in scrolled content coordinates, so it
		// can be compared with the card tops computed below.
		int y = (int) (rawY + scroll.getValue(0));
		StringBuilder cards = new StringBuilder();
		int top = 0;
		List<ScheduleEntry> entries = schedule.entries;
		for (int i = 0; i < entries.size(); i++) {
			ScheduleEntry entry = entries.get(i);
			// Height follows the tallest condition column: 22, plus 24 + 18 per row when
			// conditions are supported, else plus 4. For example, columns of 1 and 3 give 22+24+54
			// = 100, and the next card's top is 110 after the 10-pixel gap.
			int maxRows = 0;
			for (List<ScheduleWaitCondition> list : entry.conditions) {
				maxRows = Math.max(maxRows, list.size());
			}
			boolean conditions = entry.instruction.supportsConditions();
			int height = 22 + (conditions ? (24 + maxRows * 18) : 4);
			cards.append(String.format(" [%d %s top %d h %d]", i, entry.instruction.getId().getPath(), top, height));
			top += height + 10;
		}

		String line = String.format(
			"mouse %d,%d left %d top %d x %d rawY %d scroll %.2f y %d click %d handled %s cards%s",
			(int) mouseX, (int) mouseY, leftPos, topPos, x, rawY, scroll.getValue(0), y, click, cir.getReturnValue(),
			cards
		);

		// hovers are logged only when the line changes, clicks every time
		if (click < 0 && line.equals(loconautics$lastHit)) {
			return;
		}

		loconautics$lastHit = line;
		// Any click value of zero or more is tagged CLICK; negative values are reported as hovers.
		LoconauticsConstants.LOGGER.info("[schedhit] {}{}", click >= 0 ? "CLICK " : "hover ", line);
	}
}
