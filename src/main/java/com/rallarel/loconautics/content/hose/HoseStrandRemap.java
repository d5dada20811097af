/*
 * Lets the shared strand remapping move hose ends when blocks relocate. It lists a level's hose
 * strands, reports each strand's ends, rewrites the ends that match a moved position and marks the
 * store changed. Handing the attachment between block entities goes through the hose holder
 * behaviour's type.
 */
package com.rallarel.loconautics.content.hose;

import com.rallarel.loconautics.common.strand.RopeManager;
import com.rallarel.loconautics.common.strand.StrandAttachments;
import com.rallarel.loconautics.common.strand.StrandEnd;
import com.rallarel.loconautics.common.strand.StrandRemap;
import com.rallarel.loconautics.content.hose.rope.HoseRopeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The hose strand's {@link StrandRemap.Target}: remaps the winch end ({@code winchPos}) and the
 * nozzle end ({@code nozzleSubLevelId/nozzleLocalPos}).
 */
public final class HoseStrandRemap implements StrandRemap.Target<HoseStrand> {
	public static final HoseStrandRemap INSTANCE = new HoseStrandRemap();

	private HoseStrandRemap() {}

	@Override
	public String name() {
		return "hose winch";
	}

	@Override
	public Collection<HoseStrand> strands(ServerLevel level) {
		var strands = HoseStrandManager.get(level);
		return strands == null ? List.of() : strands.all();
	}

	@Override
	public UUID idOf(HoseStrand strand) {
		return strand.id;
	}

	@Override
	public boolean remapEnds(HoseStrand strand, StrandEnd from, StrandEnd to,
							  ServerLevel fromLevel, ServerLevel toLevel) {
		// World-space ends only match when the strand lives in the level the end moves from.
		boolean here = strand.dimension.equals(fromLevel.dimension());
		// The winch end is stored in world space with no sub-level, so it matches on local
		// position alone once the dimension agrees.
		boolean winch = here && from.local().equals(strand.winchPos);
		if (winch) strand.winchPos = to.local();
		// A nozzle on a sub-level matches by its sub-level id in any dimension. A world-space
		// nozzle also needs the strand's dimension to agree.
		boolean nozzle = from.matches(strand.nozzleSubLevelId, strand.nozzleLocalPos)
				&& (strand.nozzleSubLevelId != null || here);
		if (nozzle) {
			strand.nozzleSubLevelId = to.subLevelId();
			strand.nozzleLocalPos = to.local();
		}
		// If either end moved, the whole strand follows into the target level's dimension. For
		// example, moving a winch at 0,64,0 in the overworld to a nether position updates
		// winchPos, sets the dimension to the nether and returns true.
		if (winch || nozzle) strand.dimension = toLevel.dimension();
		return winch || nozzle;
	}

	@Override
	public List<StrandEnd> endsOf(HoseStrand strand) {
		// The winch end, plus the nozzle end when present.
		List<StrandEnd> ends = new ArrayList<>(2);
		ends.add(new StrandEnd(null, strand.winchPos));
		if (strand.nozzleLocalPos != null) {
			ends.add(new StrandEnd(strand.nozzleSubLevelId, strand.nozzleLocalPos));
		}
		return ends;
	}

	@Override
	@Nullable
	public RopeManager<?> ropes(ServerLevel level) {
		return HoseRopeManager.get(level);
	}

	@Override
	public void touch(ServerLevel level) {
		var strands = HoseStrandManager.get(level);
		if (strands != null) strands.touch();
	}

	@Override
	public void handOver(@Nullable BlockEntity from,
						 @Nullable BlockEntity to, UUID newId) {
		StrandAttachments.handOver(from, to, HoseHolderBehaviour.TYPE, newId);
	}
}
