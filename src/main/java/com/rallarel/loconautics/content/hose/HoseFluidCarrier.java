package com.rallarel.loconautics.content.hose;

import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * A hose strand end whose block entity exposes a fluid handler through the hose.
 */
public interface HoseFluidCarrier {
	/** The fluid handler this end shares through the hose, or {@code null} for none. */
	@Nullable
	IFluidHandler getHoseFluidHandler();
}
