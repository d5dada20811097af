/*
 * Checks the stress figures that common setup gives Create: the transmission's impact follows its
 * config value at every lookup, the turntable bearing's impact equals its config value, and a
 * small engine provides a capacity of 32 at 256 rpm.
 */
package com.rallarel.loconautics.foundation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.api.stress.BlockStressValues;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import org.junit.jupiter.api.Test;

/** Common setup hands Create the stress figures of the mod's rotational blocks. */
class LoconauticsStressTest {

    @Test
    void impactsFollowTheConfigAndEnginesGive32SuAt256Rpm() {
        // Starting the server first makes sure common setup has run before any lookup.
        TestServer.get();
        Block transmission = LoconauticsRegistries.TRANSMISSION.get();
        double was = LoconauticsConfig.TRANSMISSION_SU_IMPACT.get();
        assertEquals(was, BlockStressValues.getImpact(transmission));
        // Raising the value by 3 and seeing it straight away shows no copy was taken at setup;
        // finally restores the old value for other tests.
        LoconauticsConfig.TRANSMISSION_SU_IMPACT.set(was + 3);
        try {
            assertEquals(was + 3, BlockStressValues.getImpact(transmission), "read at lookup time");
        } finally {
            LoconauticsConfig.TRANSMISSION_SU_IMPACT.set(was);
        }
        assertEquals(LoconauticsConfig.TURNTABLE_SU_IMPACT.get(), BlockStressValues.getImpact(LoconauticsRegistries.TURNTABLE_BEARING.get()));

        // The red engine is the one checked.
        Block engine = SmallEngineBlocks.ENGINES.get(DyeColor.RED).get();
        assertEquals(32.0, BlockStressValues.getCapacity(engine));
        assertEquals(new BlockStressValues.GeneratedRpm(256, true), BlockStressValues.RPM.get(engine));
    }
}
