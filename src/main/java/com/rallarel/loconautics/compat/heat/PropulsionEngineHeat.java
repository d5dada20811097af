package com.rallarel.loconautics.compat.heat;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

/**
 * The entry point for Create: Propulsion heat.
 *
 * <p>Every reference to {@code dev.propulsionteam.propulsionsimulated} is confined to
 * {@link PropulsionHeatImpl}, which should only be reached once Propulsion is
 * known to be present.
 */
public final class PropulsionEngineHeat {

    /**
     * Mod id checked by loaded(); create and tick must only run when it reports true.
     */
    private static final String MOD_ID = "createpropulsion";

    /** Heat an engine's buffer can hold. */
    static final float CAPACITY = 600.0F;

    /** Heat generated each tick at full throttle. */
    static final float PER_TICK = 2.0F;

    /** Heat lost each tick while nothing draws from a non-empty buffer. */
    static final float PASSIVE_LOSS = 0.05F;

    private PropulsionEngineHeat() {}

    /** Whether the optional dependency is installed. */
    public static boolean loaded() {
        return ModList.get().isLoaded(MOD_ID);
    }

    /** A fresh heat buffer for an engine. Only call once Propulsion is loaded. */
    public static BlockEntityBehaviour create(SmartBlockEntity engine) {
        // Every Propulsion type stays behind this call, so this class and loaded() work without
        // Propulsion installed.
        return PropulsionHeatImpl.create(engine);
    }

    /**
     * The same rate the buffer is created with. At 2 per tick with nothing drawn, an empty 600
     * buffer fills in 300 ticks.
     */
    public static float perTick() {
        return PER_TICK;
    }

    /** Move heat through a buffer created by {@link #create}. */
    public static void tick(BlockEntityBehaviour behavior, Level level, BlockPos pos, float generation) {
        PropulsionHeatImpl.tick(behavior, level, pos, generation);
    }
}
