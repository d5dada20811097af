/*
 * Drives the whistles of one boiler from a per-tick call, through two paths that share only the
 * tick. The rider path finds the first sneaking, non-spectator player standing over a boiler or
 * firebox block, binds the whistle TrainHorn reports nearest the controller, and resends it every
 * few ticks until the rider stops. The powered path rescans on its own interval for powered
 * whistles mounted on the structure, starts each one, and stops those that dropped out since the
 * last scan. Both stopAll and forget end both paths, but only stopAll sends stop signals.
 */
package com.rallarel.loconautics.content.boiler.firebox;

import com.rallarel.loconautics.content.analogcontroller.TrainHorn;
import com.rallarel.loconautics.content.boiler.BoilerStructure;
import com.simibubi.create.content.decoration.steamWhistle.WhistleBlock;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Blows the boiler's whistles. A sneaking rider on the boiler sounds the nearest whistle; a
 * powered {@link WhistleBlock} attached to the boiler or firebox sounds through {@link TrainHorn}. */
final class BoilerWhistles {

    /** Refresh ticks while a whistle is held. */
    private static final int RESEND_TICKS = 5;
    /** Horizontal reach, in blocks, from the boiler top. */
    private static final double REACH = 1.6D;
    /** Vertical reach, in blocks, above the boiler top. */
    private static final double HEIGHT = 2.2D;

    /**
     * Whistle the rider is holding, bound once when sneaking starts and kept until it ends, so the
     * rider keeps the same whistle even if another becomes nearer.
     */
    private BlockPos held;
    /**
     * Ticks left before the held whistle is resent; it starts at zero, so the first held tick
     * sounds at once.
     */
    private int heldCooldown;
    /** Onboard whistles currently sounding. */
    private final Set<BlockPos> powered = new HashSet<>();
    /**
     * Ticks left before the next rescan, shared by every whistle in powered rather than kept per
     * whistle.
     */
    private int poweredCooldown;


    /**
     * Both paths run on every call, and canWhistle false silences both through the same stop logic
     * used when the rider or the power goes away.
     */
    void tick(ServerLevel server, BlockPos controller, @Nullable BoilerStructure structure, boolean canWhistle,
            float strength) {
        tickRider(server, controller, structure, canWhistle, strength);
        tickPowered(server, structure, canWhistle, strength);
    }


    void stopAll(ServerLevel server) {
        if (held != null) {
            TrainHorn.blow(server, held, false);
        }
        for (BlockPos pos : powered) {
            TrainHorn.blow(server, pos, false);
        }
        held = null;
        powered.clear();
    }


    /**
     * Drops tracking without sending stops, so a whistle that is still sounding gets no stop
     * signal from here.
     */
    void forget() {
        held = null;
        powered.clear();
    }


    private void tickRider(ServerLevel server, BlockPos controller, @Nullable BoilerStructure structure,
            boolean canWhistle, float strength) {
        ServerPlayer rider = canWhistle ? sneakingRider(server, structure) : null;
        if (rider == null) {
            if (held != null) {
                TrainHorn.blow(server, held, false);
                held = null;
            }
            return;
        }
        if (held == null) {
            held = TrainHorn.nearestWhistle(server, controller);
        }
        if (held == null) {
            return;
        }
        // Trace with RESEND_TICKS 5: after a send the next four ticks return here, and the fifth
        // tick sends again.
        if (--heldCooldown > 0) {
            return;
        }
        heldCooldown = RESEND_TICKS;
        TrainHorn.sound(rider, held, true, strength);
    }


    private void tickPowered(ServerLevel server, @Nullable BoilerStructure structure, boolean canWhistle,
            float strength) {
        // The rescan runs only every fifth call, so a whistle that loses power right after a scan
        // keeps sounding for up to four more ticks.
        if (--poweredCooldown > 0) {
            return;
        }
        poweredCooldown = RESEND_TICKS;

        // Each rescan resends the whistles still powered, which keeps them sounding; a whistle
        // that was powered but no longer is gets exactly one stop, then leaves the set.
        Set<BlockPos> sounding = canWhistle ? poweredOnBoiler(server, structure) : Set.of();
        for (BlockPos pos : sounding) {
            TrainHorn.blow(server, pos, true, strength);
        }
        for (BlockPos pos : powered) {
            if (!sounding.contains(pos)) {
                TrainHorn.blow(server, pos, false);
            }
        }
        powered.clear();
        powered.addAll(sounding);
    }


    /** Each powered whistle attached to a boiler or firebox block of the structure. */
    private static Set<BlockPos> poweredOnBoiler(ServerLevel server, @Nullable BoilerStructure structure) {
        Set<BlockPos> found = new HashSet<>();
        if (structure == null) {
            return found;
        }
        // Hosts of both kinds are merged so a whistle on either kind counts; the set keeps a
        // whistle only once even when it lies next to two hosts.
        List<BlockPos> hosts = new ArrayList<>(structure.boilerPositions());
        hosts.addAll(structure.fireboxPositions());

        for (BlockPos host : hosts) {
            for (Direction dir : Direction.values()) {
                BlockPos pos = host.relative(dir);
                BlockState state = server.getBlockState(pos);
                // The whistle must be mounted back toward this host. For a whistle found east of
                // the host, its attached direction must be west, so a whistle beside the boiler
                // but mounted on some other block is ignored.
                if (state.getBlock() instanceof WhistleBlock
                        && state.getValue(WhistleBlock.POWERED)
                        && WhistleBlock.getAttachedDirection(state) == dir.getOpposite()) {
                    found.add(pos);
                }
            }
        }
        return found;
    }


    /** The first sneaking player standing just above a boiler or firebox block, or null. */
    @Nullable
    private static ServerPlayer sneakingRider(ServerLevel server, @Nullable BoilerStructure structure) {
        if (structure == null) {
            return null;
        }
        List<ServerPlayer> sneaking = new ArrayList<>();
        for (ServerPlayer player : server.players()) {
            if (player.isShiftKeyDown() && !player.isSpectator()) {
                sneaking.add(player);
            }
        }
        if (sneaking.isEmpty()) {
            return null;
        }
        List<Vec3> tops = new ArrayList<>();
        for (BlockPos pos : structure.boilerPositions()) {
            // Centers are projected out of the sub-level so that they can be compared with player
            // positions.
            tops.add(Sable.HELPER.projectOutOfSubLevel(server, Vec3.atCenterOf(pos)));
        }
        for (BlockPos pos : structure.fireboxPositions()) {
            tops.add(Sable.HELPER.projectOutOfSubLevel(server, Vec3.atCenterOf(pos)));
        }
        // Players are tried in the order server.players() returns them, and the first one in reach
        // of any block wins.
        for (ServerPlayer player : sneaking) {
            Vec3 feet = player.position();
            for (Vec3 top : tops) {
                double dx = feet.x - top.x;
                double dz = feet.z - top.z;
                double above = feet.y - top.y;
                // Heights are measured from the block center, so a player standing on the block's
                // top has above 0.5. Squared distances are compared against 1.6 squared, which is
                // 2.56, allowing a horizontal offset of up to 1.6 blocks.
                if ((dx * dx) + (dz * dz) <= (REACH * REACH) && above >= 0.0D && above <= HEIGHT) {
                    return player;
                }
            }
        }
        return null;
    }
}
