// Stand-in for Create: com.simibubi.create.api.stress.BlockStressValues.
package com.simibubi.create.api.stress;

import java.util.function.DoubleSupplier;

import com.simibubi.create.api.registry.SimpleRegistry;

import net.minecraft.world.level.block.Block;

/** Per-block stress impact, stress capacity and generated speed. */
public class BlockStressValues {
    public static final SimpleRegistry<Block, DoubleSupplier> IMPACTS = new SimpleRegistry<>();
    public static final SimpleRegistry<Block, DoubleSupplier> CAPACITIES = new SimpleRegistry<>();
    public static final SimpleRegistry<Block, GeneratedRpm> RPM = new SimpleRegistry<>();

    public static double getImpact(Block block) {
        DoubleSupplier s = IMPACTS.get(block);
        return s == null ? 0 : s.getAsDouble();
    }

    public static double getCapacity(Block block) {
        DoubleSupplier s = CAPACITIES.get(block);
        return s == null ? 0 : s.getAsDouble();
    }

    public record GeneratedRpm(int value, boolean mayGenerateLess) {
    }
}
