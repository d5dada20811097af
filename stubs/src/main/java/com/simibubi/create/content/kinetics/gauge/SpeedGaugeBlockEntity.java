// Stand-in for Create: com.simibubi.create.content.kinetics.gauge.SpeedGaugeBlockEntity.
package com.simibubi.create.content.kinetics.gauge;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.infrastructure.config.AllConfigs;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** A speedometer. */
public class SpeedGaugeBlockEntity extends KineticBlockEntity {
    public SpeedGaugeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Needle position 0..1 for a speed: a third for up to medium speed, two thirds up to fast, the rest up to max. */
    public static float getDialTarget(float speed) {
        speed = Math.abs(speed);
        // Fixed at 30 and 100 here; Create reads the medium and fast thresholds from the server
        // kinetics config.
        float medium = 30;
        float fast = 100;
        float max = AllConfigs.server().kinetics.maxRotationSpeed.get();
        if (speed == 0)
            return 0;
        if (speed < medium)
            return speed / medium / 3f;
        if (speed < fast)
            return (speed - medium) / (fast - medium) / 3f + 1 / 3f;
        return Math.min(1, (speed - fast) / (max - fast) / 3f + 2 / 3f);
    }
}
