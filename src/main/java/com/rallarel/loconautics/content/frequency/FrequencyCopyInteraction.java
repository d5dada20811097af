/*
 * Handles shift + main-hand right clicks for four linkable items. On a block, it picks the
 * frequency pairs for the held item and the clicked block entity and writes them onto the held
 * stack through FrequencyBindUtil. On the item alone, it clears a binding. Both handlers cancel
 * the event on either side once they act, but only the server writes the stack and messages the
 * player. Keys such as "Speed", "Direction", "Left" and "Right" are shared across block types.
 */
package com.rallarel.loconautics.content.frequency;

import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlock;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlockEntity;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.boiler.bogey.BoilerBogeyBlockEntity;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Shift+right-click copies bound frequencies between an Analog Controller and a Bearing Axle, Transmission
 * or Boiler Bogey, reading them from the clicked block entity. Shift+right-click with a bound item clears them.
 */
@EventBusSubscriber(modid = "loconautics")
public final class FrequencyCopyInteraction {

	private FrequencyCopyInteraction() {
	}

	/**
	 * Matches any block item whose block is an AnalogControllerBlock, not one registered item.
	 */
	private static boolean isAnalogController(Item item) {
		return item instanceof BlockItem bi && bi.getBlock() instanceof AnalogControllerBlock;
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		// Only sneaking main-hand clicks are handled; anything else falls through to normal use.
		Player player = event.getEntity();
		if (player == null || !player.isShiftKeyDown() || event.getHand() != InteractionHand.MAIN_HAND)
			return;

		ItemStack held = event.getItemStack();
		Item item = held.getItem();
		boolean heldAnalog = isAnalogController(item);
		boolean heldAxle = item == LoconauticsRegistries.BEARING_AXLE_ITEM.get();
		boolean heldTrans = item == LoconauticsRegistries.TRANSMISSION_ITEM.get();
		boolean heldBogey = item == BoilerBlocks.BOILER_BOGEY_ITEM.get();
		if (!heldAnalog && !heldAxle && !heldTrans && !heldBogey)
			return;

		Level level = event.getLevel();
		// The position may belong to a sublevel rather than to the clicked level itself, which
		// resolveBlockEntity covers.
		BlockEntity be = resolveBlockEntity(level, event.getPos());
		if (be == null)
			return;

		// The held item chooses which of the controller's pairs to copy: the axle takes
		// Left/Right, the transmission takes Speed/Direction, and the bogey takes all four.
		List<FrequencyBindUtil.Pair> pairs = null;
		if (be instanceof AnalogControllerBlockEntity analog) {
			if (heldAxle)
				pairs = List.of(
						new FrequencyBindUtil.Pair("Left", analog.getFrequencyLeftFirst(), analog.getFrequencyLeftSecond()),
						new FrequencyBindUtil.Pair("Right", analog.getFrequencyRightFirst(), analog.getFrequencyRightSecond()));
			else if (heldTrans)
				pairs = List.of(
						new FrequencyBindUtil.Pair("Speed", analog.getFrequencyFirst(), analog.getFrequencySecond()),
						new FrequencyBindUtil.Pair("Direction", analog.getFrequencyBackFirst(), analog.getFrequencyBackSecond()));
			else if (heldBogey)
				pairs = List.of(
						new FrequencyBindUtil.Pair("Speed", analog.getFrequencyFirst(), analog.getFrequencySecond()),
						new FrequencyBindUtil.Pair("Direction", analog.getFrequencyBackFirst(), analog.getFrequencyBackSecond()),
						new FrequencyBindUtil.Pair("Left", analog.getFrequencyLeftFirst(), analog.getFrequencyLeftSecond()),
						new FrequencyBindUtil.Pair("Right", analog.getFrequencyRightFirst(), analog.getFrequencyRightSecond()));
		} else if (be instanceof BearingAxleBlockEntity axle && heldAnalog) {
			// Copying the other way needs a held controller, so the target's pairs land on the
			// controller item.
			pairs = List.of(
					new FrequencyBindUtil.Pair("Left", axle.getLeftFreqFirst(), axle.getLeftFreqSecond()),
					new FrequencyBindUtil.Pair("Right", axle.getRightFreqFirst(), axle.getRightFreqSecond()));
		} else if (be instanceof BoilerBogeyBlockEntity bogey && heldAnalog) {
			// The bogey's throttle links map to Speed and Direction, and its steer links map to
			// Left and Right.
			pairs = List.of(
					new FrequencyBindUtil.Pair("Speed", bogey.throttleLinks().getFirstFreqA(), bogey.throttleLinks().getFirstFreqB()),
					new FrequencyBindUtil.Pair("Direction", bogey.throttleLinks().getSecondFreqA(), bogey.throttleLinks().getSecondFreqB()),
					new FrequencyBindUtil.Pair("Left", bogey.steerLinks().getFirstFreqA(), bogey.steerLinks().getFirstFreqB()),
					new FrequencyBindUtil.Pair("Right", bogey.steerLinks().getSecondFreqA(), bogey.steerLinks().getSecondFreqB()));
		} else if (be instanceof TransmissionBlockEntity trans && heldAnalog) {
			pairs = List.of(
					new FrequencyBindUtil.Pair("Speed", trans.getSpeedFreqFirst(), trans.getSpeedFreqSecond()),
					new FrequencyBindUtil.Pair("Direction", trans.getDirFreqFirst(), trans.getDirFreqSecond()));
		}
		// An unmatched combination, such as an axle held against an axle, leaves the click to
		// normal handling.
		if (pairs == null)
			return;

		// Cancelling on both sides consumes the click, so the block's own use and block placement
		// do not run.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);

		if (!level.isClientSide && player instanceof ServerPlayer sp) {
			// Once the glint is set, the item only accepts pairs that match its stored entries or
			// that use new keys; the player is shown a locked message, and nothing is written.
			if (FrequencyBindUtil.hasGlint(held)
					&& FrequencyBindUtil.conflicts(held, sp.registryAccess(), pairs)) {
				sp.displayClientMessage(Component.translatable("loconautics.bind.locked")
						.withStyle(ChatFormatting.RED), true);
				return;
			}
			FrequencyBindUtil.Result result = FrequencyBindUtil.bind(held, sp.registryAccess(), pairs);
			// Writes the changed stack back into the hand after bind has changed its components.
			sp.setItemInHand(event.getHand(), held);

			switch (result) {
				case EMPTY -> sp.displayClientMessage(Component.translatable("loconautics.bind.empty")
						.withStyle(ChatFormatting.RED), true);
				case PARTIAL -> sp.displayClientMessage(Component.translatable("loconautics.bind.partial")
						.withStyle(ChatFormatting.YELLOW), true);
				case FULL -> sp.displayClientMessage(Component.translatable("loconautics.bind.copied")
						.withStyle(ChatFormatting.GREEN), true);
			}
		}
	}

	/**
	 * Clicking the air with a bound item clears its binding; a plain item is ignored, so normal
	 * use is kept.
	 */
	@SubscribeEvent
	public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
		Player player = event.getEntity();
		if (player == null || !player.isShiftKeyDown() || event.getHand() != InteractionHand.MAIN_HAND)
			return;

		ItemStack held = event.getItemStack();
		Item item = held.getItem();
		if (!isAnalogController(item)
				&& item != LoconauticsRegistries.BEARING_AXLE_ITEM.get()
				&& item != LoconauticsRegistries.TRANSMISSION_ITEM.get()
				&& item != BoilerBlocks.BOILER_BOGEY_ITEM.get())
			return;
		// Either marker counts, so an item that has only the tag or only the glint is still
		// cleared.
		if (!FrequencyBindUtil.isBound(held) && !FrequencyBindUtil.hasGlint(held))
			return;

		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);

		if (!event.getLevel().isClientSide && player instanceof ServerPlayer sp) {
			FrequencyBindUtil.unbind(held);
			sp.setItemInHand(event.getHand(), held);
			sp.displayClientMessage(Component.translatable("loconautics.bind.unbound")
					.withStyle(ChatFormatting.GRAY), true);
		}
	}

	/**
	 * Checks the level first, then the sublevel containing the position, and asks that sublevel's
	 * own level for the block entity at the same position.
	 */
	private static BlockEntity resolveBlockEntity(Level level, BlockPos pos) {
		BlockEntity be = level.getBlockEntity(pos);
		if (be != null)
			return be;
		SubLevel sub = Sable.HELPER.getContaining(level, pos);
		if (sub != null)
			return sub.getLevel().getBlockEntity(pos);
		return null;
	}
}
