// Stand-in for Minecraft: net.minecraft.server.level.ServerPlayerGameMode, how a server player interacts with blocks.
package net.minecraft.server.level;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    /** The player takes the game type and the abilities that follow it; false when it had it already. */
    public boolean changeGameModeForPlayer(GameType type) {
        // Minecraft's version also records the previous game type and sends the new abilities and
        // player-list entry to clients; this stub does neither.
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        type.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public GameType getGameModeForPlayer() { return gameModeForPlayer; }

    /** Players play in survival mode unless /gamemode set another. */
    public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }

    /** The item's use before the block's (NeoForge), the block's use with the item, then its use without one (main hand only), then the item's use on the block. */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Unlike Minecraft, no spectator or cooldown check runs, and creative use keeps no stack
        // count.
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        if (event.isCanceled()) return event.getCancellationResult();
        // Unlike NeoForge, the event's use-block and use-item denials are never consulted.
        InteractionResult first = stack.isEmpty() ? InteractionResult.PASS : stack.getItem().onItemUseFirst(stack, new UseOnContext(player, hand, hit));
        if (first != InteractionResult.PASS) return first;
        if (!player.isSecondaryUseActive() || stack.isEmpty()) {
            ItemInteractionResult withItem = state.useItemOn(level, player, hand, hit);
            if (withItem.result().consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(level, player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    /** A use in the air: NeoForge's right-click-item event (cancelled, its result), else the item's use; the hand takes the stack it hands back. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Unlike Minecraft, there is no spectator or cooldown check here either.
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResultHolder<ItemStack> used = stack.getItem().use(level, player, hand);
        if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
        return used.getResult();
    }

    /**
     * The player breaks the block at pos: the break event is posted (cancelled, the block stays), then the
     * block's playerWillDestroy, then its onDestroyedByPlayer (which removes it unless the block keeps it),
     * then, once removed and harvestable, its drops at the block and the tool's use. True when it was removed.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        ItemStack tool = player.getMainHandItem();
        boolean canHarvest = !isCreative() && destroyed.canHarvestBlock(level, pos, player);
        if (!destroyed.getBlock().onDestroyedByPlayer(destroyed, level, pos, player, canHarvest, level.getFluidState(pos))) return false;
        if (isCreative()) return true;
        ItemStack used = tool.copy();
        tool.mineBlock(level, destroyed, pos, player);
        // Minecraft calls the block's playerDestroy instead, which also awards the mined stat and
        // food exhaustion.
        if (canHarvest)
            for (ItemStack drop : Block.getDrops(destroyed, level, pos, blockEntity, player, used)) Block.popResource(level, pos, drop);
        return true;
    }
}
