package com.rallarel.loconautics.compat.heat;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.propulsionteam.propulsionsimulated.content.heat.HeatSourceBehavior;
import dev.propulsionteam.propulsionsimulated.content.heat.IHeatConsumer;
import dev.propulsionteam.propulsionsimulated.content.heat.IHeatSource;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The engine acts as a Propulsion heat source: it generates heat as it works and
 * hands the buffered heat to a heat consumer seated directly above it. Heat that
 * nothing collects slowly decays.
 *
 * <p>Never call this when Propulsion is absent; {@code HeatSourceBehavior} is not on
 * the classpath then.
 */
final class PropulsionHeatImpl {

    private PropulsionHeatImpl() {}

    static BlockEntityBehaviour create(SmartBlockEntity engine) {
        // feed measures the consumer threshold against CAPACITY, so this capacity and that
        // constant must stay the same value.
        return new HeatSourceBehavior(engine, PropulsionEngineHeat.CAPACITY, PropulsionEngineHeat.PER_TICK);
    }

    /**
     * Adds this tick's generation to the buffer, minus whatever the consumer above
     * took and any passive loss. Does nothing if {@code behaviour} did not come from
     * {@link #create}.
     */
    static void tick(BlockEntityBehaviour behaviour, Level level, BlockPos engine, float produced) {
        // A behaviour of any other type leaves the level untouched.
        if (!(behaviour instanceof HeatSourceBehavior heat)) {
            return;
        }
        IHeatSource source = heat.getHeatSource();

        float sink = feed(source, level, engine);
        // Passive loss applies only when nothing was handed over and the buffer holds heat. At
        // full throttle with nothing drawing, the net gain is 2 - 0.05 = 1.95 per tick.
        float loss = (sink == 0f && source.getHeatStored() > 0f) ? PropulsionEngineHeat.PASSIVE_LOSS : 0f;

        // Example: produced 2 and sink 5 give delta -3, taken out of the buffer. At delta 0
        // nothing is called.
        float delta = produced - loss - sink;
        if (delta > 0f) {
            source.generateHeat(delta);
        } else if (delta < 0f) {
            // More left than was produced: take the difference out of the buffer.
            source.extractHeat(-delta, false);
        }
    }

    private static float feed(IHeatSource source, Level level, BlockPos engine) {
        // Only a block entity directly above that is an active IHeatConsumer draws heat; anything
        // else returns 0, so passive loss can apply.
        if (!(level.getBlockEntity(engine.above()) instanceof IHeatConsumer consumer)
                || !consumer.isActive()) {
            return 0f;
        }
        float stored = source.getHeatStored();
        // Only hand heat over once the buffer reaches the consumer's operating threshold.
        if (stored <= 0f || stored < PropulsionEngineHeat.CAPACITY * consumer.getOperatingThreshold()) {
            return 0f;
        }
        return consumer.consumeHeat(stored, source.getExpectedHeatProduction(), false);
    }
}
