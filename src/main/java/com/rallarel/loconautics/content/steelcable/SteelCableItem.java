package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.hose.link.HoseLinks;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRope;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Two-click attach tool. Right-click a {@link SteelCableHolder} to record it as
 * the "first end" on the stack's {@link #firstConnection()} component; right-click
 * a different holder to spawn the cable between them and clear the component.
 * If the cable cannot be created (for example the same holder was clicked again),
 * the component is cleared. Sneak-clicking clears it as well.
 *
 * <p>Subclasses can override {@link #cableType} and {@link #maxRange}; the attach flow
 * and capacity gating are shared.</p>
 */
public class SteelCableItem extends Item {

    public SteelCableItem(Properties properties) {
        super(properties);
    }

    /** The first-clicked anchor component. */
    public static DataComponentType<BlockPos> firstConnection() {
        return LoconauticsRegistries.STEEL_CABLE_FIRST_CONNECTION.get();
    }

    /** Which cable type this item spawns. */
    public SteelCableType cableType() {
        return SteelCableType.DEFAULT;
    }

    /** Max attach distance for this cable. */
    public double maxRange() {
        return LoconauticsConfig.STEEL_CABLE_MAX_RANGE.get();
    }

    /**
     * True if {@code pos} holds a {@link SteelCableHolder} that accepts this item's cable
     * type and has a free slot.
     */
    public boolean isValidAttachment(Level level, BlockPos pos) {
        SteelCableHolder port = getHolder(level, pos);
        return port != null && port.accepts(cableType()) && port.canAttachStrand();
    }

    /** The attach point at {@code pos} (its {@link SteelCableHolder}), or null if none. */
    public static @Nullable SteelCableHolder getHolder(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        return be instanceof SteelCableHolder port ? port : null;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPos clickedPos = context.getClickedPos();
        Level level = context.getLevel();
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();

        // Sneaking disarms even over a valid holder and never attaches anything.
        if (player != null && player.isShiftKeyDown()) {
            stack.remove(firstConnection());
            return InteractionResult.SUCCESS;
        }

        // Only act on valid attach points; other blocks fall through to their normal interaction.
        if (isValidAttachment(level, clickedPos)) {
            // The second click must itself be a valid, free holder. Otherwise the click falls
            // through and the first end stays recorded.
            if (stack.has(firstConnection())) {
                // The client never creates the cable. It goes straight to clearing and consuming,
                // so on a server refusal its stack may differ from the server's.
                if (!level.isClientSide) {
                    // Only a position is stored. It is looked up in the current level, and a
                    // holder that is gone there yields null and a refusal.
                    BlockPos firstPos = stack.get(firstConnection());
                    if (!createSteelCable((ServerLevel) level, firstPos, clickedPos)) {
                        // Construct refused: disarm so the next click starts over.
                        stack.remove(firstConnection());
                        return InteractionResult.SUCCESS;
                    }
                }
                stack.remove(firstConnection());
                // Creative players keep the item.
                if (player != null && !player.isCreative()) stack.shrink(1);
                return InteractionResult.SUCCESS;
            } else {
                stack.set(firstConnection(), clickedPos);
                return InteractionResult.SUCCESS;
            }
        }

        return super.useOn(context);
    }

    /**
     * Server-side spawn of a {@link SteelCableStrand} and its rope. Checks holder validity and
     * type, distinct ends, not both winches, free slots, the link limit for fluid-carrying cables
     * and the max range, then registers the strand with both endpoint holders. Returns false
     * when the strand is not created.
     */
    public boolean createSteelCable(ServerLevel level, BlockPos posA, BlockPos posB) {
        SteelCableHolder portA = getHolder(level, posA);
        SteelCableHolder portB = getHolder(level, posB);
        BlockPos clickedA = posA;
        BlockPos clickedB = posB;
        // portA == portB catches clicking the same holder twice.
        if (portA == null || portB == null || portA == portB
                || !portA.accepts(cableType()) || !portB.accepts(cableType())) {
            logRefusal("holders", portA, portB);
            return false;
        }
        // A winch end always becomes end A.
        if (portB.isWinch() && !portA.isWinch()) {
            SteelCableHolder t = portA; portA = portB; portB = t;
            BlockPos tp = clickedA; clickedA = clickedB; clickedB = tp;
        }
        // Winch-to-winch is refused without a refusal report.
        if (portA.isWinch() && portB.isWinch()) return false;
        if (!portA.canAttachStrand() || !portB.canAttachStrand()) { logRefusal("slot taken", portA, portB); return false; }
        if (cableType().carriesFluid()
                && (HoseLinks.atLinkLimit((BlockEntity) portA) || HoseLinks.atLinkLimit((BlockEntity) portB))) {
            logRefusal("link limit", portA, portB);
            return false;
        }

        Vec3 localPointA = portA.getAttachmentPoint();
        Vec3 localPointB = portB.getAttachmentPoint();
        // A null sub-level means the end is in the plain world. It is stored as a null sub-level
        // id.
        SubLevel subLevelA = Sable.HELPER.getContaining(level, localPointA);
        SubLevel subLevelB = Sable.HELPER.getContaining(level, localPointB);
        Vec3 worldA = Sable.HELPER.projectOutOfSubLevel(level, localPointA);
        Vec3 worldB = Sable.HELPER.projectOutOfSubLevel(level, localPointB);
        // Range is measured between world positions, so ends on moving sub-levels count where they
        // are now. closerThan is strict: with a 16-block range, exactly 16 blocks is refused.
        if (!worldB.closerThan(worldA, maxRange())) {
            logRefusal("range", portA, portB);
            return false;
        }

        UUID id = UUID.randomUUID();
        // Rest length is the current straight-line distance, so the cable starts taut.
        double restLength = worldA.distanceTo(worldB);
        SteelCableStrand strand = new SteelCableStrand(id, subLevelA != null ? subLevelA.getUniqueId() : null,
                clickedA, subLevelB != null ? subLevelB.getUniqueId() : null, clickedB, cableType());
        strand.restLength = restLength;
        strand.dimension = level.dimension();
        SteelCableRope rope = SteelCableRope.build(id, strand.type, restLength, strand.subA, strand.localA,
                new Vector3d(worldA.x, worldA.y, worldA.z), strand.subB, strand.localB,
                new Vector3d(worldB.x, worldB.y, worldB.z));
        strand.points = new ArrayList<>(rope.getPoints());

        SteelCableStrandManager strandMgr = SteelCableStrandManager.get(level);
        SteelCableRopeManager ropeMgr = SteelCableRopeManager.get(level);
        // Nothing has been registered yet, so returning here leaves both holders untouched.
        if (strandMgr == null || ropeMgr == null) return false;

        // Registered before onStrandAttached: pruning drops ids missing from this manager, so the
        // order keeps the new id from being pruned.
        strandMgr.create(strand);
        ropeMgr.add(rope);
        portA.onStrandAttached(strand);
        portB.onStrandAttached(strand);
        if (portA instanceof SmartBlockEntity sbeA) sbeA.notifyUpdate();
        if (portB instanceof SmartBlockEntity sbeB) sbeB.notifyUpdate();

        // Sounds play at the clicked positions in click order, not the swapped winch-first order.
        level.playSound(null, posA, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5f, 1.0f);
        level.playSound(null, posB, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.5f, 1.0f);
        return true;
    }

    /** Hook for reporting why a cable could not be created; currently reports nothing. */
    private void logRefusal(String why, @Nullable SteelCableHolder portA, @Nullable SteelCableHolder portB) {
        if (cableType().carriesFluid()) {
        }
    }
}
