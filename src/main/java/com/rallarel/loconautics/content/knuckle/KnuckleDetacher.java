/*
 * Detaches knuckle couplings on one sub-level, either every connected knuckle or only those linked
 * to a given partner sub-level. Both methods resolve sub-levels by UUID, return 0 or false when
 * one can't be resolved, and clear links through KnuckleConnectionManager.disconnect, which clears
 * both halves.
 */
package com.rallarel.loconautics.content.knuckle;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.ConnectorDetacher;
import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * {@link ConnectorDetacher} adapter that drives {@link KnuckleConnectionManager#disconnect} across
 * the connected knuckle BlockEntities of a sub-level.
 */
public final class KnuckleDetacher implements ConnectorDetacher {
	/**
	 * The count is disconnect calls, not pairs actually cleared: if both knuckles of a pair sit on
	 * this sub-level, both are counted even though the first call already cleared the second.
	 */
	@Override
	public int detachAll(ServerLevel level, UUID subLevelId) {
		ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
		if (sub == null) return 0;
		int n = 0;
		// Collect the connected knuckles first, then disconnect them.
		List<BlockPos> connected = new ArrayList<>();
		for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class)) {
			if (knuckle.isConnected()) connected.add(knuckle.getBlockPos());
		}
		for (BlockPos pos : connected) {
			KnuckleConnectionManager.disconnect(sub.getLevel(), pos);
			n++;
		}
		return n;
	}

	@Override
	public boolean decoupleBetween(ServerLevel level, UUID subA, UUID subB) {
		ServerSubLevel sub = SubLevelData.resolve(level, subA);
		ServerSubLevel other = SubLevelData.resolve(level, subB);
		if (sub == null || other == null) return false;
		boolean split = false;
		for (KnuckleBlockEntity knuckle : SubLevelBlocks.findAll(sub, KnuckleBlockEntity.class)) {
			BlockPos partnerPos = knuckle.getPartnerLocalPos();
			// Splits only a link whose recorded partner sub-level is subB and whose partner block
			// entity still exists there.
			if (knuckle.isConnected() && partnerPos != null && subB.equals(knuckle.getPartnerSubLevelId())
					&& other.getLevel().getBlockEntity(partnerPos) instanceof KnuckleBlockEntity partner) {
				// decouple and hold the pair apart
				BlockPos ownPos = knuckle.getBlockPos();
				KnuckleConnectionManager.disconnect(sub.getLevel(), ownPos);
				// Each side then records a hold on the other, so the manager's scan treats both as
				// unavailable until their hinge gap reaches the open gap, rather than recoupling
				// them at once.
				knuckle.clearPartner();
				partner.clearPartner();
				knuckle.holdApartFrom(subB, partnerPos);
				partner.holdApartFrom(subA, ownPos);
				LoconauticsConstants.LOGGER.info("[maneuver] decoupled knuckles {} on {} and {} on {}",
						ownPos, subA, partnerPos, subB);
				split = true;
			}
		}
		return split;
	}
}
