package com.rallarel.loconautics.content.controls.panelvalve;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.safetyvalve.SafetyValveBlockEntity;
import com.rallarel.loconautics.content.boiler.safetyvalve.SmartSafetyValveBlockEntity;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlockEntity;
import com.rallarel.loconautics.content.combustion.SmallEngineBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelDriveBus;
import com.rallarel.loconautics.content.controls.panel.PanelFrequencyMenu;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelPartType;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.foundation.LoconauticsLang;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.List;

import net.createmod.catnip.animation.LerpedFloat;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * A rotary valve wheel on a panel, steering the engine, safety valve or steam take off it is
 * bound to. Using it opens a turn dial for the angle, 0-360.
 */
public record ValvePart(float degrees, @Nullable BlockPos safetyValve, int wheelColor) implements PanelPart {
	/**
	 * 360 is a legal angle: clamp keeps it, and fraction() reaches exactly 1.
	 */
	public static final float FULL_TURN = 360;
	/** Shift-held turning settles on this many degree increments. */
	public static final float SNAP = 45;
	public static final int DEFAULT_WHEEL_COLOR = 1;

	/**
	 * Folds any angle into 0 up to but not including 360, e.g. -90 becomes 270 and 720 becomes 0.
	 * Java's % keeps the dividend's sign, hence the correction. Unlike clamp, 360 becomes 0.
	 */
	public static float wrap(float degrees) {
		float wrapped = degrees % FULL_TURN;
		if (wrapped < 0) wrapped += FULL_TURN;
		return wrapped;
	}

	public static float clamp(float degrees) {
		return Mth.clamp(degrees, 0, FULL_TURN);
	}

	/**
	 * Saved values are bounded on read: degrees to 0-360 and colour to 0-34. A missing Degrees key
	 * reads as 0, and a missing SafetyValve key leaves the part unbound.
	 */
	public static ValvePart read(CompoundTag tag) {
		return new ValvePart(
				clamp(tag.getFloat("Degrees")),
				tag.contains("SafetyValve") ? BlockPos.of(tag.getLong("SafetyValve")) : null,
				Mth.clamp(tag.contains("WheelColor") ? tag.getInt("WheelColor") : DEFAULT_WHEEL_COLOR, 0, 34));
	}

	/** Drive 0-1 demanded by the current angle. */
	public float fraction() {
		// 90 degrees gives 0.25 and 360 gives 1.
		return degrees / FULL_TURN;
	}

	@Override
	public PanelPart relocated(Level level, BlockPos shift, boolean copied) {
		return new ValvePart(degrees, PanelPart.follow(level, safetyValve, shift, copied), wheelColor);
	}

	@Override
	public PanelPartType type() {
		return PanelPartType.VALVE;
	}

	@Override
	public void write(CompoundTag tag) {
		tag.putFloat("Degrees", degrees);
		// Unbound parts write no key, which read() turns back into null.
		if (safetyValve != null)
			tag.putLong("SafetyValve", safetyValve.asLong());
		tag.putInt("WheelColor", wheelColor);
	}

	@Override
	public ItemStack asStack() {
		// Only the target survives on the stack. The angle and colour are lost, so a re-placed
		// wheel starts at 0 with the default colour.
		ItemStack stack = new ItemStack(BoilerBlocks.VALVE_ITEM.get());
		if (safetyValve != null)
			stack.set(LoconauticsRegistries.VALVE_TARGET.get(), safetyValve);
		return stack;
	}

	/**
	 * Pushes the angle onto the bound target every tick. An engine gets 14 minus the angle's step
	 * out of 14, after the wheel is snapped onto that step; a safety valve or steam take off gets
	 * the fraction through the drive bus. Once the loaded target is gone the wheel is unbound.
	 */
	@Override
	public void serverTick(PanelBlockEntity panel, PanelSlot slot) {
		Level level = panel.getLevel();
		if (safetyValve == null || level == null)
			return;

		SmallEngineBlockEntity engine = SmallEngineBlockEntity.resolve(level, safetyValve);
		if (engine != null) {
			// Example: 100 degrees gives fraction 0.278, times 14 is 3.89, so step 4. The wheel
			// snaps to 4 * 360 / 14 = 102.86 degrees and the engine is driven with 10.
			int step = Math.round(fraction() * 14);
			float snapped = step * FULL_TURN / 14;
			// snap the wheel onto the engine's nearest step before driving it
			if (Math.abs(snapped - degrees) > 0.5f) {
				panel.replacePart(slot, new ValvePart(snapped, safetyValve, wheelColor));
				return;
			}
			engine.driveFromPanel(14 - step);
		} else if (level.getBlockEntity(safetyValve) instanceof SmartSafetyValveBlockEntity smart) {
			smart.driveFromValve(PanelDriveBus.report(level, safetyValve, fraction()));
		} else if (level.getBlockEntity(safetyValve) instanceof SafetyValveBlockEntity valve) {
			valve.setOpening(PanelDriveBus.report(level, safetyValve, fraction()));
		} else if (level.getBlockEntity(safetyValve) instanceof SteamTakeoffBlockEntity takeoff) {
			takeoff.setRegulator(PanelDriveBus.report(level, safetyValve, fraction()));
		} else if (level.isLoaded(safetyValve)) {
			// the block is gone - unbind the wheel
			PanelDriveBus.release(level, safetyValve);
			panel.replacePart(slot, new ValvePart(degrees, null, wheelColor));
		}
	}

	/** A wheel removed from its panel releases its target and sets it back to rest. */
	@Override
	public void onRemoved(PanelBlockEntity panel) {
		Level level = panel.getLevel();
		if (safetyValve == null || level == null)
			return;
		// Rest means the safety valve fully closed (0) and the take off regulator fully open (1).
		// Nothing is reset on an engine.
		PanelDriveBus.release(level, safetyValve);
		if (level.getBlockEntity(safetyValve) instanceof SafetyValveBlockEntity valve) {
			valve.setOpening(0);
		}
		if (level.getBlockEntity(safetyValve) instanceof SteamTakeoffBlockEntity takeoff) {
			takeoff.setRegulator(1);
		}
	}

	@Override
	public InteractionResult use(PanelBlockEntity panel, PanelSlot slot, Player player) {
		ValveMenu.open(player, panel.getBlockPos(), slot);
		return InteractionResult.CONSUME;
	}

	@Override
	public InteractionResult configure(PanelBlockEntity panel, PanelSlot slot, Player player) {
		PanelFrequencyMenu.open(player, panel.getBlockPos(), slot);
		return InteractionResult.CONSUME;
	}

	@Override
	public float animationTarget(PanelBlockEntity panel) {
		return degrees;
	}

	@Override
	public double chaseSpeed() {
		return .35D;
	}

	@Override
	public LerpedFloat newAnimation() {
		return LerpedFloat.angular().startWithValue(degrees);
	}

	@Override
	public void addToGoggleTooltip(PanelBlockEntity panel, List<Component> tooltip) {
		LoconauticsLang.translate("gui.goggles.valve_stats").forGoggles(tooltip);
		if (safetyValve == null) {
			PanelPart.addDisconnected(tooltip);
			return;
		}
		Level level = panel.getLevel();
		if (level != null)
			LoconauticsLang.translate("gui.goggles.valve_linked_to", level.getBlockState(safetyValve).getBlock()
					.getName()).style(ChatFormatting.GRAY).forGoggles(tooltip);
		LoconauticsLang.builder().text(Mth.floor(degrees) + "\u00B0").style(ChatFormatting.GOLD).forGoggles(tooltip, 1);
	}

	@Nullable
	public BlockPos safetyValve() {
		return safetyValve;
	}
}
