/*
 * Logs transmission block entity state at info level, on the server only. note writes a labelled
 * line with the position, the label, the dimension path, an instance hash and the entity's power,
 * direction, speeds, source and network, while removed logs just the position.
 */
package com.rallarel.loconautics.trainphysics.debug;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.transmission.TransmissionBlockEntity;

import java.util.Locale;

public final class TransmissionTrace {

	private TransmissionTrace() {}

	public static void note(TransmissionBlockEntity be, String what) {
		// with no level or on the client side nothing is logged
		if (be.getLevel() == null || be.getLevel().isClientSide) return;
		// the identity hash tells apart two block entity instances seen at the same position
		LoconauticsConstants.LOGGER.info("[transmit] {} {} {}#{} power={} reversed={} target={} speed={} source={}@{} network={} flicker={}",
			be.getBlockPos().toShortString(), what, be.getLevel().dimension().location().getPath(),
			System.identityHashCode(be), be.getPower(), be.isReversed(),
			String.format(Locale.ROOT, "%.1f", be.getTargetRpm()),
			String.format(Locale.ROOT, "%.1f", be.getTheoreticalSpeed()),
			be.hasSource(), be.source == null ? "none" : be.source.toShortString(),
			be.network, be.getFlickerScore());
	}

	public static void removed(TransmissionBlockEntity be) {
		if (be.getLevel() == null || be.getLevel().isClientSide) return;
		LoconauticsConstants.LOGGER.info("[transmit] {} removed", be.getBlockPos().toShortString());
	}
}
