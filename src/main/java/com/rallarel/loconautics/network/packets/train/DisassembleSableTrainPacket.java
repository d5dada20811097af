/*
 * Takes a parked Sable consist at a station apart car by car and turns each body back into placed
 * blocks. handle checks the sender and the station, finds the parked train, captures its name, map
 * colour and icon, then runs disassemble on every car in its chain. disassemble hands the schedule
 * back and drops the car from lifecycle listeners, ghost wheels, the registry, saved data and
 * client markers. Only then does it ask Simulated to place the blocks, turned by quarterOf. When
 * at least one car came apart, the captured style is written onto the station block entity.
 */
package com.rallarel.loconautics.network.packets.train;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.schedule.ScheduleConductor;
import com.rallarel.loconautics.network.PacketTargets;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.CartEvent;
import com.rallarel.loconautics.trainphysics.state.CartLifecycle;
import com.rallarel.loconautics.trainphysics.state.SableTrainPersistence;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.station.StationLastStyle;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.util.SimAssemblyHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Vector3d;

/**
 * Client → server: put the Sable train parked at the station at {@code stationPos} back into the
 * world as blocks (the station screen's disassemble button). Its schedule is handed back to the
 * player, and its name and style are kept on the station for the next assembly.
 */
public record DisassembleSableTrainPacket(BlockPos stationPos) implements CustomPacketPayload {

    public static final Type<DisassembleSableTrainPacket> TYPE =
            new Type<>(LoconauticsConstants.id("disassemble_sable_train"));

    public static final StreamCodec<RegistryFriendlyByteBuf, DisassembleSableTrainPacket> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DisassembleSableTrainPacket::stationPos,
                    DisassembleSableTrainPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(DisassembleSableTrainPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            if (!PacketTargets.canEditStation(player, payload.stationPos())) return;
            ServerLevel level = player.serverLevel();
            // A position with no station block entity on it ends the request.
            StationBlockEntity station = SableTrainSpawner.stationAt(level, payload.stationPos());
            if (station == null) return;
            SableTrain parked = SableTrainSpawner.findParkedTrain(level, station.getStation());
            // Only a train standing at the station can be taken apart.
            if (parked == null) return;
            // Name, colour and icon come from the car standing at the station, and are read before
            // the loop below retires any car.
            String name = SableTrainSpawner.trainName(level, parked);
            int mapColor = parked.mapColorIndex();
            String icon = parked.iconType();
            // The whole chain is looked up from the parked car's body, so coupled cars are taken
            // apart along with it, not only the one at the platform.
            List<SableTrain> cars = SableTrainSpawner.chainCars(level, parked.car().subLevelId());
            // Every car's schedule is handed back at the station block's centre, whichever car it
            // came from.
            Vec3 dropAt = Vec3.atCenterOf(payload.stationPos());
            // Counts only cars whose body still resolved; a car whose sub-level is gone adds
            // nothing and is passed over.
            int done = 0;
            for (SableTrain car : cars) {
                try {
                    if (disassemble(level, car, dropAt, player)) done++;
                } catch (NoClassDefFoundError missing) {
                    // Without Simulated there is nothing to put bodies back into the world with.
                    player.sendSystemMessage(Component.literal("Sable trains cannot be disassembled without Simulated"));
                    // Cars already taken apart before the error stay taken apart, and this return
                    // also skips the station update below, so the station keeps its earlier name
                    // and style.
                    return;
                }
            }
            // If no car came apart, the station's stored name, colour and icon are left as they
            // were.
            if (done == 0) return;
            // Kept on the station, as Create does, for the next assembly there.
            station.lastDisassembledTrainName = name == null ? null : Component.literal(name);
            station.lastDisassembledMapColorIndex = mapColor;
            ((StationLastStyle) station).loconautics$setLastIcon(icon);
            // Marks the block entity dirty so the stored name, colour and icon are saved with its
            // chunk.
            station.setChanged();
            LoconauticsConstants.LOGGER.info("[sabletrain] station at {} disassembled {} car(s) of {}",
                    payload.stationPos(), done, name);
        });
    }

    /** Retires one car and lays its body back into the world at its place, turned to the nearest quarter. */
    private static boolean disassemble(ServerLevel level, SableTrain car, Vec3 dropAt, ServerPlayer player) {
        // Returns false, touching nothing, when the car's body no longer resolves.
        ServerSubLevel sub = SubLevelData.resolve(level, car.car().subLevelId());
        if (sub == null) return false;
        // Runs before anything below retires the car or hands its body to Simulated.
        ScheduleConductor.returnScheduleOnDisassembly(level, car.id(), sub, dropAt, player);
        // anchor is in plot coordinates and goal in world coordinates, and both name the same
        // block, so the body lands where it stands. Example: a centre sitting at world (10.6,
        // 64.2, -3.4) gives goal (10, 64, -4), because BlockPos.containing floors each axis.
        BlockPos anchor = sub.getPlot().getCenterBlock();
        Vector3d world = SubLevelData.worldOfBlock(sub, anchor);
        BlockPos goal = BlockPos.containing(world.x, world.y, world.z);
        Rotation rotation = quarterOf(sub);

        // Retirement order: listeners hear REMOVED while the car is still registered. Then its
        // ghost wheel pads are released, it leaves the server registry and saved data, and clients
        // drop its marker. The blocks go back into the world last.
        CartLifecycle.fire(car, CartEvent.REMOVED);
        GhostWheelBodies.releaseAll(car);
        SableTrainRegistry.remove(car.id());
        SableTrainPersistence.unpersist(level.getServer(), car.id());
        SableTrainSyncPacket.broadcastRemoval(sub.getUniqueId());
        SimAssemblyHelper.disassembleSubLevel(level, sub, anchor, goal, rotation, true);
        return true;
    }

    /** The quarter turn nearest the body's yaw: where its local +X points in the world. */
    private static Rotation quarterOf(ServerSubLevel sub) {
        // Rotates the unit +X vector by the pose's orientation. Only the horizontal x and z parts
        // are compared below, so pitch and roll only shrink them.
        Vector3d x = sub.logicalPose().orientation().transform(new Vector3d(1, 0, 0));
        // The larger horizontal component picks the axis, and a tie goes to X. Examples: (-0.8, 0,
        // 0.5) gives CLOCKWISE_180, (0.7, 0, 0.7) gives NONE, and (0.2, 0, -0.9) gives
        // COUNTERCLOCKWISE_90.
        if (Math.abs(x.x) >= Math.abs(x.z)) return x.x >= 0 ? Rotation.NONE : Rotation.CLOCKWISE_180;
        // +X turned onto +Z is a clockwise quarter seen from above.
        return x.z >= 0 ? Rotation.CLOCKWISE_90 : Rotation.COUNTERCLOCKWISE_90;
    }
}
