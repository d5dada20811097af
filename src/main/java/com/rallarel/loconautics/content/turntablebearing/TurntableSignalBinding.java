package com.rallarel.loconautics.content.turntablebearing;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.content.trains.signal.SignalBlock;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Links a {@link TurntableBearingBlockEntity} to a Create signal.
 * <ol>
 *   <li><b>Shift + right-click a turntable bearing with a signal item in hand</b> — bookmarks that bearing in the
 *       stack using {@link LoconauticsRegistries#TURNTABLE_SIGNAL_TARGET} (shift-clicking it again removes the
 *       bookmark). The stack gains an enchantment glint while bookmarked.
 *   <li><b>Right-click elsewhere with that stack</b> — on the server the bookmark is remembered for the player; a
 *       stack without a bookmark clears it.
 *   <li><b>Place the signal block</b> — the remembered bearing is asked to bind the placed signal.
 * </ol>
 */
@EventBusSubscriber(modid = "loconautics")
public final class TurntableSignalBinding {

	/** One pending bookmark per player: the bearing stored on the signal item they last right-clicked with. */
	private static final Map<UUID, BlockPos> PENDING = new ConcurrentHashMap<>();

	private TurntableSignalBinding() {
	}

	@SubscribeEvent
	public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
		Player player = event.getEntity();
		ItemStack stack = event.getItemStack();
		if (player == null || !isSignal(stack))
			return;

		Level level = event.getLevel();
		BlockPos clicked = event.getPos();

		// Shift-clicking a bearing toggles its bookmark on the held signal item.
		if (player.isShiftKeyDown() && level.getBlockEntity(clicked) instanceof TurntableBearingBlockEntity) {
			// Cancelled on both sides so the bearing's own right-click handling never runs.
			// sidedSuccess returns success on the client, which swings the hand, and consume on
			// the server.
			event.setCanceled(true);
			event.setCancellationResult(InteractionResult.sidedSuccess(level.isClientSide()));
			if (!level.isClientSide())
				toggle(player, stack, clicked);
			return;
		}

		// Server side only: remember the stack's bookmark for the next signal placement.
		if (level.isClientSide())
			return;
		// The click that places a signal also passes through here, so the entry is set just before
		// onPlaced sees the placement.
		BlockPos bindTo = stack.get(LoconauticsRegistries.TURNTABLE_SIGNAL_TARGET.get());
		// A stack without a bookmark drops any entry left by an earlier stack, so an unmarked
		// signal never binds to an old bearing.
		if (bindTo == null)
			PENDING.remove(player.getUUID());
		else
			PENDING.put(player.getUUID(), bindTo);
	}

	/**
	 * Bookmark a bearing, or remove the bookmark when the same bearing is shift-clicked again.
	 */
	private static void toggle(Player player, ItemStack stack, BlockPos pos) {
		// An unmarked stack yields null here, which never equals pos, so that stack gets
		// bookmarked.
		if (pos.equals(stack.get(LoconauticsRegistries.TURNTABLE_SIGNAL_TARGET.get()))) {
			stack.remove(LoconauticsRegistries.TURNTABLE_SIGNAL_TARGET.get());
			stack.remove(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
			player.displayClientMessage(Component.translatable("loconautics.turntable_signal.unbound"), true);
			return;
		}

		// The event position may be mutable. Storing an immutable copy keeps the bookmark from
		// shifting later.
		stack.set(LoconauticsRegistries.TURNTABLE_SIGNAL_TARGET.get(), pos.immutable());
		// The glint shows that the stack carries a bookmark.
		stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
		player.displayClientMessage(Component.translatable("loconautics.turntable_signal.bound"), true);
	}

	/**
	 * When a player places a signal block, bind it to the bearing they had bookmarked, if any.
	 */
	@SubscribeEvent
	public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getLevel() instanceof Level level) || level.isClientSide())
			return;
		if (!(event.getEntity() instanceof Player player))
			return;
		if (!(event.getPlacedBlock().getBlock() instanceof SignalBlock))
			return;

		// Removing rather than reading means each recorded entry serves at most one placement.
		BlockPos bearingPos = PENDING.remove(player.getUUID());
		if (bearingPos == null)
			return;

		// Look the bearing up by its position; it may no longer be there.
		if (level.getBlockEntity(bearingPos) instanceof TurntableBearingBlockEntity be && be.bindSignal(event.getPos()))
			player.displayClientMessage(Component.translatable("loconautics.turntable_signal.placed"), true);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		// The map is static, so without clearing, its entries would carry over into the next
		// server started in the same process.
		PENDING.clear();
	}

	/**
	 * Whether the stack is a block item that places a Create {@link SignalBlock}.
	 */
	private static boolean isSignal(ItemStack stack) {
		return stack.getItem() instanceof BlockItem item && item.getBlock() instanceof SignalBlock;
	}
}
