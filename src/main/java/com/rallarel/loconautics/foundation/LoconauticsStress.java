package com.rallarel.loconautics.foundation;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.api.stress.BlockStressValues;

/**
 * Stress and capacity wiring for Loconautics's rotational blocks, registered with
 * Create's {@code BlockStressValues}.
 */
public final class LoconauticsStress
{
	private LoconauticsStress()
	{
	}

	/**
	 * Each block is resolved through get() when this runs. The config impacts are passed as
	 * suppliers, so the value is read at lookup time rather than fixed here.
	 */
	public static void register()
	{
		// Transmission stress impact, read from the config.
		BlockStressValues.IMPACTS.register(
				LoconauticsRegistries.TRANSMISSION.get(),
				LoconauticsConfig.TRANSMISSION_SU_IMPACT::get
		);

		// Turntable bearing stress impact, read from the config.
		BlockStressValues.IMPACTS.register(
				LoconauticsRegistries.TURNTABLE_BEARING.get(),
				LoconauticsConfig.TURNTABLE_SU_IMPACT::get
		);

		// Every small engine: 32 SU capacity at 256 RPM.
		for (var engine : SmallEngineBlocks.ENGINES.values())
		{
			// Unlike the impacts above, the capacity is a constant supplier, not read from the
			// config.
			BlockStressValues.CAPACITIES.register(engine.get(), () -> 32.0);
			BlockStressValues.RPM.register(engine.get(), new BlockStressValues.GeneratedRpm(256, true));
		}
	}
}
