/*
 * Captures a steel-cable span as a template record and rebuilds it later. snapshot looks the
 * strand up by id in the level's strand manager and returns null for an unknown strand, for ends
 * on different sub-levels, or for a span whose two anchors are the same position. Otherwise it
 * stores the cable type id, the rest length and which end the wrenched block was, through
 * StrandTemplates.record. restore reads that payload from the record's "Data" compound, puts the
 * two block entities back in A/B order, registers a new strand and notifies both holders.
 */
package com.rallarel.loconautics.content.steelcable;

import com.rallarel.loconautics.common.strand.StrandTemplateKind;
import com.rallarel.loconautics.common.strand.StrandTemplateState;
import com.rallarel.loconautics.common.strand.StrandTemplates;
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
 * {@link StrandTemplateKind} for a steel-cable span.
 *
 * <p>Only cables whose two ends share a sub-level are snapshotted, and {@link #restore} requires
 * both endpoints to be {@link SteelCableHolder}s.
 */
public final class SteelCableTemplateKind implements StrandTemplateKind {

	public static final SteelCableTemplateKind INSTANCE = new SteelCableTemplateKind();

	private SteelCableTemplateKind() {
	}

	@Override
	public @Nullable CompoundTag snapshot(ServerLevel level, BlockEntity wrenched, UUID strandId) {
		SteelCableStrandManager manager = SteelCableStrandManager.get(level);
		SteelCableStrand strand = manager == null ? null : manager.get(strandId);
		// Objects.equals treats two null sub-level ids as equal, so a cable with neither end
		// inside a sub-level is still snapshotted.
		if (strand == null || !Objects.equals(strand.subA, strand.subB)) {
			return null;
		}
		// The record stores the local anchor positions; restore resolves the sub-levels again.
		boolean wrenchedIsA = strand.localA.equals(wrenched.getBlockPos());
		// If the wrenched block is not localA it is taken to be the B end, so the other anchor
		// becomes localA.
		BlockPos other = wrenchedIsA ? strand.localB : strand.localA;
		// Only true when wrenchedIsA holds and localB equals localA, meaning both anchors sit at
		// the wrenched position.
		if (other.equals(wrenched.getBlockPos())) {
			return null;
		}
		CompoundTag payload = new CompoundTag();
		payload.putString("Type", strand.type.id().toString());
		payload.putDouble("RestLength", strand.restLength);
		// Lets restore keep the original A/B orientation whichever end the template is placed
		// from.
		payload.putBoolean("SelfIsA", wrenchedIsA);
		return StrandTemplates.record(strandId, wrenched, other, payload);
	}

	@Override
	public boolean restore(ServerLevel level, BlockEntity self, BlockEntity other, CompoundTag record) {
		SteelCableStrandManager manager = SteelCableStrandManager.get(level);
		if (manager == null || !(self instanceof SteelCableHolder holderA) || !(other instanceof SteelCableHolder holderB)) {
			return false;
		}
		CompoundTag payload = record.getCompound("Data");
		boolean selfIsA = payload.getBoolean("SelfIsA");
		// Example: with SelfIsA false, other becomes A and self becomes B.
		BlockEntity a = selfIsA ? self : other;
		BlockEntity b = selfIsA ? other : self;
		// A random id means the restored strand never reuses the snapshotted id. Sub-level ids are
		// looked up again from the current positions, and an unregistered type id falls back to
		// SteelCableType.DEFAULT.
		SteelCableStrand strand = new SteelCableStrand(UUID.randomUUID(),
				subIdAt(level, a.getBlockPos()), a.getBlockPos(),
				subIdAt(level, b.getBlockPos()), b.getBlockPos(),
				SteelCableType.get(ResourceLocation.parse(payload.getString("Type"))));
		strand.restLength = payload.getDouble("RestLength");
		strand.dimension = level.dimension();
		// The strand is registered with the manager before either holder is told it is attached.
		manager.create(strand);
		holderA.onStrandAttached(strand);
		holderB.onStrandAttached(strand);
		return true;
	}

	@Override
	public @Nullable StrandTemplateState stateOf(BlockEntity be) {
		SteelCableHolderBehaviour holder = be instanceof SmartBlockEntity smart
				? smart.getBehaviour(SteelCableHolderBehaviour.TYPE) : null;
		return holder == null ? null : holder.templateState();
	}

	/**
	 * Returns null when the position is not inside any sub-level; the strand stores that null as
	 * its sub-level id.
	 */
	private static @Nullable UUID subIdAt(ServerLevel level, BlockPos pos) {
		SubLevel sub = Sable.HELPER.getContaining(level, pos);
		return sub == null ? null : sub.getUniqueId();
	}
}
