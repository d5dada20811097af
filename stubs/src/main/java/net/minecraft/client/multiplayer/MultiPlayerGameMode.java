// Stand-in for Minecraft client: net.minecraft.client.multiplayer.MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client's side of the game mode: a use on a block runs on the client's level, then on the
 * server for the same user's player; a use in the air runs on the client, then on the server; a use on an entity goes to the server, then runs on the client; inventory button clicks it would send are recorded.
 */
public class MultiPlayerGameMode {
    private final List<int[]> sentButtonClicks = new ArrayList<>();
    private GameType localPlayerMode = GameType.SURVIVAL;

    /** The user's game type, as the server tells it. */
    public void setLocalMode(GameType type) {
        localPlayerMode = type;
    }

    public boolean canHurtPlayer() {
        // This is true only in SURVIVAL, while the game's check is also true in adventure mode.
        return localPlayerMode == GameType.SURVIVAL;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        // The click is only recorded here, while the game sends a container-button-click packet to
        // the server.
        sentButtonClicks.add(new int[] {containerId, buttonId});
    }

    /** The item's use before the block's, the block's use with the item, then without one (main hand only), then the item's use on the block. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        InteractionResult result = performUseItemOn(player, hand, hit);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer onServer = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (onServer != null) {
            // The server takes the use as the packet the client sends for it.
            onServer.connection.handleUseItemOn(new ServerboundUseItemOnPacket(hand, hit));
        }
        return result;
    }

    /** A use in the air: NeoForge's right-click-item event (cancelled, its result), else the item's use, on the client; then the use-item packet to the server. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result;
        PlayerInteractEvent.RightClickItem event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        if (event.isCanceled()) {
            result = event.getCancellationResult();
        } else {
            // There is no item-cooldown or spectator check here, unlike the game, which passes in
            // those cases.
            ItemStack stack = player.getItemInHand(hand);
            InteractionResultHolder<ItemStack> used = stack.getItem().use(player.level(), player, hand);
            if (used.getObject() != stack) player.setItemInHand(hand, used.getObject());
            result = used.getResult();
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer onServer = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (onServer != null) onServer.connection.handleUseItem(new ServerboundUseItemPacket(hand));
        return result;
    }

    /** A use on the entity: sent to the server, then the player's use on it on the client's side. */
    public InteractionResult interact(Player player, Entity target, InteractionHand hand) {
        sendToServer(player, ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand));
        return player.interactOn(target, hand);
    }

    /** A use on the point hit on the entity: sent to the server, then NeoForge's specific-interact event and the entity's use at that point. */
    public InteractionResult interactAt(Player player, Entity target, EntityHitResult hit, InteractionHand hand) {
        Vec3 location = hit.getLocation().subtract(target.getX(), target.getY(), target.getZ());
        sendToServer(player, ServerboundInteractPacket.createInteractionPacket(target, player.isShiftKeyDown(), hand, location));
        PlayerInteractEvent.EntityInteractSpecific event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        return target.interactAt(player, location, hand);
    }

    /** The server takes the packet for the same user's player; client entities carry the server's ids. */
    private static void sendToServer(Player player, ServerboundInteractPacket packet) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer onServer = server == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (onServer != null) onServer.connection.handleInteract(packet);
    }

    private InteractionResult performUseItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = player.level().getBlockState(pos);
        ItemStack stack = player.getItemInHand(hand);
        PlayerInteractEvent.RightClickBlock event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit));
        // Spectator mode and the event's denial of the block's or the item's use are not checked
        // here, unlike the game.
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult first = stack.isEmpty() ? InteractionResult.PASS : stack.getItem().onItemUseFirst(stack, new UseOnContext(player, hand, hit));
        if (first != InteractionResult.PASS) return first;
        // Only the used hand's stack counts here, while in the game sneaking skips the block's use
        // when either hand holds an item.
        if (!player.isSecondaryUseActive() || stack.isEmpty()) {
            ItemInteractionResult withItem = state.useItemOn(player.level(), player, hand, hit);
            if (withItem.result().consumesAction()) return withItem.result();
            if (withItem == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult without = state.useWithoutItem(player.level(), player, hit);
                if (without.consumesAction()) return without;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }
}
