package com.rallarel.loconautics.content.controls.panelvalve;

import com.rallarel.loconautics.content.boiler.safetyvalve.SafetyValveBlock;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlock;
import com.rallarel.loconautics.content.combustion.SmallEngineBlock;
import com.rallarel.loconautics.content.controls.panel.PanelBlockItem;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Held form of the panel valve - a {@link PanelBlockItem} whose part is a {@link ValvePart}
 * steering whichever engine, safety valve or steam take off its stack is bound to.
 */
public class ValveBlockItem extends PanelBlockItem {
	public ValveBlockItem(Block block, Item.Properties props) {
		super(block, props);
	}

	/**
	 * Reads the target stored on the stack; null means the stack is unbound.
	 */
	@Nullable
	public static BlockPos boundValve(ItemStack stack) {
		return stack.get(LoconauticsRegistries.VALVE_TARGET.get());
	}

	@Override
	protected void clearTarget(ItemStack stack) {
		stack.remove(LoconauticsRegistries.VALVE_TARGET.get());
	}

	@Override
	protected String clearedKey() {
		return "gui.loconautics.valve.cleared";
	}

	/**
	 * Clicking an engine, a safety valve or a steam take off binds the stack to that block;
	 * any other block is handled as a normal panel placement.
	 */
	@Override
	public InteractionResult useOn(UseOnContext ctx) {
		Level level = ctx.getLevel();
		BlockPos pos = ctx.getClickedPos();
		BlockState state = level.getBlockState(pos);
		// Only these three block kinds bind. Any other click falls through to normal panel
		// placement, so an unbound stack still reaches the placement path.
		if (!(state.getBlock() instanceof SafetyValveBlock) && !(state.getBlock() instanceof SteamTakeoffBlock)
				&& !(state.getBlock() instanceof SmallEngineBlock)) {
			return super.useOn(ctx);
		}
		// The binding is written on the server only. The client still returns SUCCESS, so both
		// sides agree the click was used.
		if (!level.isClientSide) {
			ctx.getItemInHand().set(LoconauticsRegistries.VALVE_TARGET.get(), pos);
			announceBound(ctx.getItemInHand(), ctx.getPlayer(), state);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	@Nullable
	protected PanelPart partFor(ItemStack stack) {
		BlockPos valve = boundValve(stack);
		// An unbound stack gives no part to place.
		if (valve == null)
			return null;
		// A new wheel starts at 0 degrees with the default colour. A bound engine then gets full
		// drive, 14 - 0 = 14.
		return new ValvePart(0, valve, ValvePart.DEFAULT_WHEEL_COLOR);
	}

	@Override
	protected void notifyCannotPlace(Player player) {
		player.displayClientMessage(Component.translatable("gui.loconautics.valve.unbound"), true);
	}

	@Override
	@Nullable
	protected BlockPos boundTarget(ItemStack stack) {
		return boundValve(stack);
	}

	/**
	 * Registers nothing in the block-to-item map.
	 */
	@Override
	public void registerBlocks(Map<Block, Item> blockToItemMap, Item item) {
	}

	@Override
	public String getDescriptionId() {
		return getOrCreateDescriptionId();
	}
}
