/*
 * Captures a hose strand held by a block entity as a template record and later rebuilds it between
 * two placed block entities. snapshot looks the strand up in HoseStrandManager, works out which
 * end is the far holder, refuses strands whose ends sit in different sub-levels, and stores type,
 * length, lock state and buffered fluid via StrandTemplates.record. restore finds the winch among
 * the two holders, builds a new strand from that stored data, registers it with the manager and
 * then notifies the winch and, if it is a HoseStrandHolder, the nozzle. stateOf reads template
 * state through the block's HoseHolderBehaviour.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.common.strand.StrandTemplateKind;
import com.rallarel.loconautics.common.strand.StrandTemplateState;
import com.rallarel.loconautics.common.strand.StrandTemplates;
import com.rallarel.loconautics.content.hose.winch.HoseWinchBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The fluid-hose {@link StrandTemplateKind} — everything a hose template carries beyond the geometry.
 */
public final class HoseTemplateKind implements StrandTemplateKind {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final HoseTemplateKind INSTANCE = new HoseTemplateKind();

    private HoseTemplateKind() {
    }

    @Override
    @Nullable
    public CompoundTag snapshot(ServerLevel level, BlockEntity self, UUID strandId) {
        HoseStrandManager strands = HoseStrandManager.get(level);
        HoseStrand strand = strands == null ? null : strands.get(strandId);
        if (strand == null || strand.nozzleLocalPos == null) {
            return null;
        }
        // The far holder is whichever of the strand's holders isn't this block.
        BlockPos selfPos = self.getBlockPos();
        BlockPos farPos;
        if (strand.winchPos.equals(selfPos)) {
            farPos = strand.nozzleLocalPos;
        } else if (strand.nozzleLocalPos.equals(selfPos)) {
            farPos = strand.winchPos;
        } else {
            return null;
        }
        // An asymmetric strand (one end in a sub-level, the other in plain world) can't be carried across.
        if (!Objects.equals(subIdAt(level, selfPos), subIdAt(level, farPos))) {
            return null;
        }
        // restore reads these four keys back from the record's Data compound, so the key names
        // must stay in step with it.
        CompoundTag data = new CompoundTag();
        data.putString("Type", strand.type.id().toString());
        data.putFloat("Length", strand.currentLength);
        data.putBoolean("Locked", strand.locked);
        data.putInt("Fluid", strand.fluidBuffer);
        return StrandTemplates.record(strandId, self, farPos, data);
    }

    @Override
    public boolean restore(ServerLevel level, BlockEntity self, BlockEntity far, CompoundTag record) {
        HoseStrandManager strands = HoseStrandManager.get(level);
        if (strands == null) {
            return false;
        }
        HoseWinchBlockEntity winch;
        BlockEntity nozzle;
        // Roles go by type, not by which end is self; if both are winches, self is taken as the
        // winch.
        if (self instanceof HoseWinchBlockEntity w) {
            winch = w;
            nozzle = far;
        } else if (far instanceof HoseWinchBlockEntity w) {
            winch = w;
            nozzle = self;
        } else {
            return false; // neither holder is a winch — not a hose to rebuild
        }
        CompoundTag data = record.getCompound("Data");
        // The rebuilt strand gets a new random id, not the snapshotted one, and an unregistered
        // type id falls back to HoseType.DEFAULT.
        HoseStrand strand = new HoseStrand(UUID.randomUUID(), winch.getBlockPos(),
                HoseType.get(ResourceLocation.parse(data.getString("Type"))));
        // This stays null when the nozzle is in plain world rather than a sub-level.
        strand.nozzleSubLevelId = subIdAt(level, nozzle.getBlockPos());
        strand.nozzleLocalPos = nozzle.getBlockPos();
        strand.nozzlePos = nozzle.getBlockPos();
        strand.dimension = level.dimension();
        strand.currentLength = data.getFloat("Length");
        strand.locked = data.getBoolean("Locked");
        strand.fluidBuffer = data.getInt("Fluid");

        strands.create(strand);
        winch.onStrandAttached(strand);
        if (nozzle instanceof HoseStrandHolder holder) {
            holder.onStrandAttached(strand);
        }
        return true;
    }

    @Override
    @Nullable
    public StrandTemplateState stateOf(BlockEntity be) {
        HoseHolderBehaviour holder = be instanceof SmartBlockEntity sbe
                ? sbe.getBehaviour(HoseHolderBehaviour.TYPE) : null;
        return holder == null ? null : holder.templateState();
    }

    @Override
    public boolean farMayLackRecord() {
        // Only the winch end is expected to bring a record; the nozzle's may be absent.
        return true;
    }

    /**
     * Null when pos is not inside any sub-level.
     */
    @Nullable
    private static UUID subIdAt(ServerLevel level, BlockPos pos) {
        SubLevel sub = Sable.HELPER.getContaining(level, pos);
        return sub == null ? null : sub.getUniqueId();
    }
}
