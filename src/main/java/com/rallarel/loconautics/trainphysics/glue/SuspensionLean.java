package com.rallarel.loconautics.trainphysics.glue;

import com.rallarel.loconautics.network.packets.train.SuspensionLeanPacket;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Sends a carriage's suspension lean to all players as a rotation about
 * {@code forward0}, when it changes, returns to rest, or as a periodic
 * heartbeat while leaning.
 */
public final class SuspensionLean {
    private SuspensionLean() {}

    /** Lean changes above this (rad) trigger a send. */
    private static final double SEND_STEP = Math.toRadians(0.05);

    /** Lean below this (rad) counts as rest. */
    private static final double REST = 1.0e-4;

    /** A non-rest lean is re-sent every this many ticks. */
    private static final long HEARTBEAT_TICKS = 20L;

    static void publish(ServerSubLevel sub, CarriageRoll.Roll roll, Vector3d forward0, long now) {
        // Sends at most once per tick.
        if (now == roll.suspensionSentTick) {
            return;
        }
        // A negative tick means nothing has been sent yet.
        boolean first = roll.suspensionSentTick < 0L;
        boolean corrective = Math.abs(roll.suspension - roll.suspensionSent) > SEND_STEP;
        boolean restNow = Math.abs(roll.suspension) < REST && Math.abs(roll.suspensionSent) < REST;
        // Now at rest but last sent leaning: send once so clients settle back to zero.
        boolean leaveRest = Math.abs(roll.suspension) < REST
                && Math.abs(roll.suspensionSent) >= REST;
        // Otherwise stay quiet while resting, and while leaning steadily until the heartbeat
        // interval passes.
        if (!first && !corrective && !leaveRest
                && (restNow || now - roll.suspensionSentTick < HEARTBEAT_TICKS)) {
            return;
        }
        roll.suspensionSent = roll.suspension;
        roll.suspensionSentTick = now;
        Quaterniond raw = new Quaterniond().rotateAxis(roll.suspension, forward0.x, forward0.y, forward0.z);
        PacketDistributor.sendToAllPlayers(
                new SuspensionLeanPacket(sub.getUniqueId(), (float) raw.x, (float) raw.y, (float) raw.z, (float) raw.w));
    }
}
