package com.rallarel.loconautics.content.hose.flow;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.hose.link.HoseConnectorBlockEntity;
import com.rallarel.loconautics.content.hose.link.HoseLinks;
import com.rallarel.loconautics.content.industrial.IndustrialBlocks;
import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.fluids.PipeConnection;
import com.simibubi.create.content.fluids.pump.PumpBlockEntity;
import com.simibubi.create.infrastructure.config.AllConfigs;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Drive model for the pumped hose: reach and spray strength both scale with the pump's shaft speed.
 * At the plate it only asks the pipe network what pressure stands behind the open side.
 */
public final class HosePressure {

    /** Push and pull pressure read off a pipe face */
    public record Pressure(float push, float pull) {
        public static final Pressure NONE = new Pressure(0F, 0F);

        Pressure scaled(float factor) {
            return new Pressure(push * factor, pull * factor);
        }
    }

    /** Floor so a slow pump still sprays a little */
    public static final float MIN_SPRAY_STRENGTH = 0.15F;

    /** Slack on the reach test, so reach sitting a hair under the hose length still counts */
    private static final float REACH_TOLERANCE = 0.5F;

    /** How many connectors deep a read may climb before it is dropped as a wiring loop */
    private static final int MAX_LINK_DEPTH = 4;

    private HosePressure() {}

    /**
     * Fraction of the server's max rotation speed, 0 at standstill and 1 at full speed. Reach and
     * strength both scale off this
     */
    public static float rpmFraction(float rpm) {
        int maxRpm = AllConfigs.server().kinetics.maxRotationSpeed.get();
        // Math.abs makes reverse rotation count the same as forward. Speeds above the server max
        // clamp to 1, so 128 rpm against a max of 256 gives 0.5, and 300 gives 1.
        return Mth.clamp(Math.abs(rpm) / (float) maxRpm, 0F, 1F);
    }

    /** Furthest the jet carries at {@code rpm}, in blocks */
    public static float reach(float rpm) {
        // A fraction of 0.5 with a configured max length of 32 gives 16 blocks.
        return rpmFraction(rpm) * LoconauticsConfig.HOSE_MAX_LENGTH.get();
    }

    /** Whether a hose this long is carried out to its open end at {@code rpm} */
    public static boolean reaches(float rpm, double hoseLength) {
        // A hose longer than the configured max is tested against the max instead, so a pump at
        // full speed always reaches it, since its reach equals the max.
        return reach(rpm) + REACH_TOLERANCE >= Math.min(hoseLength, LoconauticsConfig.HOSE_MAX_LENGTH.get());
    }

    /**
     * Spray strength at {@code rpm}, weakened by the hose's length and floored at
     * {@link #MIN_SPRAY_STRENGTH}
     */
    public static float strength(float rpm, double hoseLength) {
        // The factor is 0 at max length and negative beyond it. The clamp then floors the result
        // at MIN_SPRAY_STRENGTH. A fraction of 0.5 on a hose a quarter of max long gives 0.5 *
        // 0.75 = 0.375.
        float lengthFactor = 1F - (float) hoseLength / LoconauticsConfig.HOSE_MAX_LENGTH.get();
        return Mth.clamp(rpmFraction(rpm) * lengthFactor, MIN_SPRAY_STRENGTH, 1F);
    }

    /**
     * The pressure standing behind {@code inputSide} of {@code endpoint}, read from the block on that
     * side
     */
    public static Pressure read(Level level, BlockPos endpoint, Direction inputSide) {
        return read(level, endpoint, inputSide, 0);
    }

    /**
     * linkDepth counts connector hops taken so far. The public overload starts at 0, so at most
     * MAX_LINK_DEPTH hops are followed.
     */
    public static Pressure read(Level level, BlockPos endpoint, Direction inputSide, int linkDepth) {
        BlockPos neighbor = endpoint.relative(inputSide);
        Direction facing = inputSide.getOpposite();

        BlockEntity be = level.getBlockEntity(neighbor);
        if (be instanceof HoseConnectorBlockEntity connector) {
            // A read can only climb so many hops. This is the safety valve for connectors wired at
            // each other's plates, which otherwise recurse without ever reaching a pipe or a pump
            return connector.plateSide() == facing && linkDepth < MAX_LINK_DEPTH
                    ? HoseLinks.pressureBehind(connector, linkDepth + 1)
                    : Pressure.NONE;
        }

        FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, neighbor);
        PipeConnection face = pipe == null ? null : pipe.getConnection(facing);
        if (face != null && face.hasPressure()) {
            // The pair's second value becomes push and its first becomes pull. Keep that order on
            // both sides of any change.
            Pressure raw = new Pressure(face.getPressure().getSecond(), face.getPressure().getFirst());
            // Only the pump's own face gives full strength. A value found further along the
            // network is attenuated by the distance to the pump
            return be instanceof PumpBlockEntity ? raw : raw.scaled(distanceFactor(level, neighbor));
        }

        return Pressure.NONE;
    }

    // --- distance attenuation: a (range - distance) / range curve, measured hop by hop along the pipes ---

    private record Step(BlockPos pos, int pipes) {}

    /**
     * Breadth-first, so the first driving pump found is the nearest one in pipe hops. With none
     * inside the limit the factor is 1, full strength, not 0.
     */
    private static float distanceFactor(Level level, BlockPos firstPipe) {
        Queue<Step> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        // Beyond a pump's range the network carries no value at all, so cap the walk instead of
        // flooding the whole thing
        int limit = (int) (FluidPropagator.getPumpRange() * 1.5f);
        // The first pipe already counts as one hop, so a driving pump right beside it gives 1 -
        // 1/range. Three hops with range 16 gives 0.8125.
        queue.add(new Step(firstPipe, 1));
        visited.add(firstPipe);

        while (!queue.isEmpty()) {
            Step step = queue.poll();
            FluidTransportBehaviour pipe = FluidPropagator.getPipe(level, step.pos());
            if (pipe == null)
                continue;
            for (Direction d : FluidPropagator.getPipeConnections(level.getBlockState(step.pos()), pipe)) {
                BlockPos next = step.pos().relative(d);
                // Unloaded neighbours are skipped, so the walk never reaches into unloaded chunks.
                if (!level.isLoaded(next))
                    continue;
                if (level.getBlockEntity(next) instanceof PumpBlockEntity pump) {
                    // Only a pump face carrying pressure into this run counts; other pumps end the branch
                    if (drives(pump, d.getOpposite())) {
                        int range = IndustrialBlocks.pumpRange(pump.getBlockState(),
                                FluidPropagator.getPumpRange());
                        return Mth.clamp(1F - step.pipes() / (float) range, 0F, 1F);
                    }
                    continue;
                }
                // Positions past the limit are never marked visited. A position is queued only
                // once, so loops in the network end the walk.
                if (step.pipes() < limit && visited.add(next))
                    queue.add(new Step(next, step.pipes() + 1));
            }
        }

        return 1F;
    }

    /**
     * A pump counts only if its face on that side reports pressure. A missing behaviour or
     * connection counts as not driving.
     */
    private static boolean drives(PumpBlockEntity pump, Direction side) {
        FluidTransportBehaviour transport = pump.getBehaviour(FluidTransportBehaviour.TYPE);
        PipeConnection connection = transport == null ? null : transport.getConnection(side);
        return connection != null && connection.hasPressure();
    }
}
