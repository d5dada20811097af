package com.rallarel.loconautics.client.gui.selector;

import com.rallarel.loconautics.content.controls.panel.style.PanelStyleSet;
import com.simibubi.create.foundation.gui.AllIcons;
import com.simibubi.create.foundation.gui.widget.IconButton;

import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/**
 * Builds the row of style-option toggle buttons for a {@link PanelStyleSet}.
 */
public final class SelectorOptionButtons {
	private SelectorOptionButtons() {}

	/**
	 * Adds one {@link IconButton} per style option of {@code set} starting at
	 * ({@code x0, y}), stepping {@link SelectorPanel#OPTION_STEP} px right.
	 *
	 * @param mask     live options bitmask, read at click time (so it stays current)
	 * @param onChange receives the new mask after a toggle
	 * @param adder    registers each button
	 */
	public static void add(PanelStyleSet set, int x0, int y, IntSupplier mask, IntConsumer onChange, Consumer<IconButton> adder) {
		for (int i = 0; i < set.optionCount(); i++) {
			final int option = i;
			// Button i sits at x0 + i * 22, so the third one sits at x0 + 44.
			IconButton ib = new SelectorSpriteButton(x0 + i * SelectorPanel.OPTION_STEP, y, icon(set.option(i).id()));
			// The initial face comes from the mask as it is at build time.
			ib.green = set.isOn(mask.getAsInt(), option);
			ib.withCallback(() -> {
				// Reads the live mask rather than a captured value, so toggles made since
				// construction by sibling buttons are kept.
				int next = set.toggle(mask.getAsInt(), option);
				onChange.accept(next);
				// Keep the toggle's face in sync with the new mask.
				ib.green = set.isOn(next, option);
			});
			ib.setToolTip(Component.translatable(set.optionLangKey(i)));
			// The description key is built from the option id, so each id needs its own lang
			// entry.
			ib.getToolTip().add(Component.translatable("gui.loconautics.selector.option.desc." + set.option(i).id())
				.withStyle(ChatFormatting.GRAY));
			adder.accept(ib);
		}
	}

	/** The Create-sheet glyph for a style-option id. */
	public static AllIcons icon(String id) {
		// Ids without a case fall back to I_CONFIG_OPEN.
		return switch (id) {
			case "plate" -> AllIcons.I_FX_SURFACE_ON;
			case "light" -> AllIcons.I_FX_FIELD_ON;
			case "glass" -> AllIcons.I_CONFIG_LOCKED;
			default -> AllIcons.I_CONFIG_OPEN;
		};
	}
}
