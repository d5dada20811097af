package com.rallarel.loconautics.common.strand;

import net.minecraft.world.phys.Vec3;

/**
 * A block entity that can be the end of a strand, reporting where the strand attaches.
 *
 * <p>The returned point is in the host's own level coordinates; for a host on a sub-level it is
 * transformed into world space by the sub-level's pose.
 */
public interface StrandHolder {
	/** The point the strand attaches to, in the host level's coordinates. */
	Vec3 getAttachmentPoint();

	/** How far, in blocks, to trim the strand's start at this host. None by default. */
	default double strandStartTrim() {
		// Zero leaves the strand's start untrimmed.
		return 0;
	}
}
