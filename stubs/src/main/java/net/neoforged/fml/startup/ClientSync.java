// Stand-in for NeoForge's client start: the connection between the server and the client's user in one process.
package net.neoforged.fml.startup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * What the server sends the client each tick, as chunk, block entity, sub-level and inventory sync
 * would: every chunk the server holds (the plain world is small, so all are in view) reaches the
 * client level block by block; a block entity's client data goes over when the client first gets
 * it and again whenever it changed on the server; every sub-level reaches the client's container
 * with its pose; every entity of the user's level but the user's own player reaches the client level
 * (added, moved, mounted, removed) under the server's id; each inventory slot of the user's
 * server player that changed goes to the client's player, and so do its abilities (creative building)
 * and its game type.
 */
final class ClientSync {
    private final Set<ChunkPos> chunks = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Map<BlockPos, CompoundTag> sent = new HashMap<>();
    private final List<ItemStack> sentSlots = new ArrayList<>();
    /** The client copies of the server's entities, by the server's entity id. */
    private final Map<Integer, Entity> copies = new HashMap<>();
    private ServerLevel server;
    private ServerPlayer player;
    private ClientLevel level;
    private LocalPlayer localPlayer;

    /** Starts to follow the chunks the server loads and unloads; before the server starts, so none is missed. */
    ClientSync() {
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Load.class, event -> {
            if (event.getLevel() instanceof ServerLevel) chunks.add(event.getChunk().getPos());
        });
        NeoForge.EVENT_BUS.addListener(ChunkEvent.Unload.class, event -> {
            if (event.getLevel() instanceof ServerLevel) chunks.remove(event.getChunk().getPos());
        });
    }

    /**
     * The user joined: its server player in the server's level, and the client's level and player;
     * the client's player takes its server player's id, as the login tells it, and enters the client level;
     * the packets the server sends through the player's connection reach the client's packet listener.
     */
    void join(ServerPlayer player, LocalPlayer localPlayer) {
        this.server = player.serverLevel();
        this.player = player;
        this.level = (ClientLevel) localPlayer.level();
        this.localPlayer = localPlayer;
        sent.clear();
        sentSlots.clear();
        copies.clear();
        localPlayer.setId(player.getId());
        localPlayer.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        level.addEntity(localPlayer);
        Minecraft.getInstance().particleEngine.setLevel(level);
        player.connection.connection.connect(Minecraft.getInstance().getConnection());
    }

    void tick() {
        if (level == null) return;
        for (ChunkPos pos : List.copyOf(chunks)) {
            chunk(server.getChunk(pos.x, pos.z), level.getChunk(pos.x, pos.z));
        }
        subLevels();
        entities();
        inventory();
        // Only instabuild is copied; the game's abilities packet also carries flying, mayfly,
        // invulnerable and the walking and flying speeds.
        localPlayer.getAbilities().instabuild = player.getAbilities().instabuild;
        Minecraft.getInstance().gameMode.setLocalMode(player.gameMode.getGameModeForPlayer());
    }

    /**
     * An entity new to the client is made from its type (a player as a remote player) under the
     * server's id and UUID and added to the client level; each tick every copy takes the server's
     * position, rotation, motion and vehicle; a copy whose entity left the level is removed. The
     * user's own player moves itself, but rides what its server player rides.
     */
    private void entities() {
        Set<Integer> present = new LinkedHashSet<>();
        for (Entity from : server.getAllEntities()) {
            if (from == player) continue;
            Entity copy = copies.get(from.getId());
            if (copy == null || copy.isRemoved() || copy.getType() != from.getType()) {
                copy = from instanceof Player remote ? new RemotePlayer(level, remote.getGameProfile()) : from.getType().create(level);
                if (copy == null) continue;
                copy.setId(from.getId());
                copy.setUUID(from.getUUID());
                copy.moveTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
                copy.setDeltaMovement(from.getDeltaMovement());
                if (!level.addEntity(copy)) continue;
                copies.put(from.getId(), copy);
            }
            present.add(from.getId());
            // A copy jumps to the server position with moveTo each tick, where the game's client
            // interpolates entity moves over a few ticks with lerpTo.
            if (!copy.position().equals(from.position()) || copy.getYRot() != from.getYRot() || copy.getXRot() != from.getXRot()) {
                copy.moveTo(from.getX(), from.getY(), from.getZ(), from.getYRot(), from.getXRot());
            }
            copy.setDeltaMovement(from.getDeltaMovement());
        }
        for (Entity from : server.getAllEntities()) {
            Entity copy = from == player ? localPlayer : copies.get(from.getId());
            if (copy != null) ride(copy, from.getVehicle());
        }
        copies.entrySet().removeIf(entry -> {
            if (present.contains(entry.getKey())) return false;
            level.removeEntity(entry.getKey(), Entity.RemovalReason.DISCARDED);
            return true;
        });
    }

    /** The copy rides the copy of the server's vehicle, or nothing. */
    private void ride(Entity copy, Entity vehicle) {
        Entity target = vehicle == null ? null : copies.get(vehicle.getId());
        if (copy.getVehicle() == target) return;
        if (target == null) {
            copy.stopRiding();
        } else {
            copy.startRiding(target, true);
        }
    }

    /** Each block that differs takes the server's state, as is, without neighbour updates; then the block entities' data. */
    private void chunk(LevelChunk from, LevelChunk to) {
        LevelChunkSection[] sections = from.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            LevelChunkSection copy = to.getSection(i);
            if (section.hasOnlyAir() && copy.hasOnlyAir()) continue;
            int minY = level.getSectionYFromSectionIndex(i) << 4;
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (copy.getBlockState(x, y, z) != state) {
                            BlockPos pos = new BlockPos(from.getPos().getMinBlockX() + x, minY + y, from.getPos().getMinBlockZ() + z);
                            BlockEntity old = level.getBlockEntity(pos);
                            if (old != null && (!state.hasBlockEntity() || !old.getType().isValid(state))) {
                                level.removeBlockEntity(pos);
                            }
                            level.setBlock(pos, state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        }
                    }
                }
            }
        }
        for (BlockEntity blockEntity : List.copyOf(from.getBlockEntities().values())) {
            BlockEntity copy = level.getBlockEntity(blockEntity.getBlockPos());
            if (copy == null || copy.getType() != blockEntity.getType()) continue;
            CompoundTag tag = blockEntity.getUpdateTag(server.registryAccess());
            // Data goes over whenever the update tag differs from the last one sent, found by
            // comparing every tick, not when the server marks the block for an update as the game
            // does.
            if (tag.equals(sent.put(blockEntity.getBlockPos(), tag))) continue;
            // The update packet where the block entity has one, else the data a chunk carries.
            if (blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                // The connection argument is null here, where the game's packet handler passes the
                // client's connection, so an override that reads it gets null.
                copy.onDataPacket(null, packet, level.registryAccess());
            } else {
                copy.loadWithComponents(tag, level.registryAccess());
            }
        }
    }

    /** The client's container holds a copy of every server sub-level, in the same plot and pose; the others leave. */
    private void subLevels() {
        ClientSubLevelContainer client = SubLevelContainer.getContainer(level);
        List<? extends SubLevel> all = SubLevelContainer.getContainer(server).getAllSubLevels();
        Set<Object> ids = new LinkedHashSet<>();
        for (SubLevel sub : all) {
            ids.add(sub.getUniqueId());
            client.receive(sub.getUniqueId(), sub.getPlot().plotPos, sub.logicalPose(), sub.getPlot().getBoundingBox());
        }
        for (SubLevel sub : client.getAllSubLevels()) {
            if (!ids.contains(sub.getUniqueId())) client.removeSubLevel(sub, SubLevelRemovalReason.REMOVED);
        }
    }

    /** A slot the server changed since it last sent it goes to the client's player. */
    private void inventory() {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (slot == sentSlots.size()) sentSlots.add(ItemStack.EMPTY);
            if (!ItemStack.matches(stack, sentSlots.get(slot))) {
                sentSlots.set(slot, stack.copy());
                localPlayer.getInventory().setItem(slot, stack.copy());
            }
        }
    }
}
