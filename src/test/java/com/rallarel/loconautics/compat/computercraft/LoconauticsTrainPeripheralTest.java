/*
 * Lays a Create track graph and its track blocks, assembles a one-car locomotive with
 * SableTrainSpawner, and builds a LoconauticsLuaApi for a computer at a position in the car's
 * plot. It then drives the train through the handle that getTrain returns. The graph and train
 * fields are set by the test and read by the @AfterEach cleanup. That cleanup releases computer
 * control, removes the train if the registry still knows it, removes the graph, and clears the
 * blocks over the span.
 */
package com.rallarel.loconautics.compat.computercraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackMaterial;
import com.simibubi.create.content.trains.track.TrackShape;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A computer riding an assembled locomotive reaches its train through the global API and the axle's peripheral. */
class LoconauticsTrainPeripheralTest {
    /**
     * The track and the car occupy x 7300 to 7380 on this y and z. cleanUp clears y 100 to 102
     * over that span.
     */
    private static final int Y = 100;
    private static final int Z = 300;
    private static final int X0 = 7300;
    private static final int X1 = 7380;

    /**
     * Registered in Create.RAILWAYS.trackNetworks by track, and removed by its id in cleanUp.
     */
    private TrackGraph graph;
    /**
     * Null until a test assembles it, so cleanUp skips the train steps if assembly never ran.
     */
    private SableTrain train;

    /** As Loconautics registers the peripherals when ComputerCraft is loaded (a second registration changes no lookup). */
    @BeforeAll
    static void registerPeripherals() {
        TestServer.get();
        LoconauticsCCPlugin.onRegisterCapabilities(new RegisterCapabilitiesEvent());
    }

    @AfterEach
    void cleanUp() {
        ServerLevel level = TestServer.level();
        if (train != null) {
            // Control is released first, so nothing is left holding the train's id after it is
            // removed.
            CcControl.release(train.id());
            // Removes the train only if it is still registered, so a train that is already gone is
            // not removed twice.
            if (SableTrainRegistry.get(train.id()) != null) SableTrainSpawner.remove(train);
        }
        if (graph != null) Create.RAILWAYS.trackNetworks.remove(graph.id);
        for (int x = X0; x <= X1; x++)
            for (int y = Y; y <= Y + 2; y++)
                level.setBlock(new BlockPos(x, y, Z), Blocks.AIR.defaultBlockState(), 2);
    }

    private static IArguments args(Object... values) {
        return new IArguments() {
            @Override public int count() { return values.length; }
            @Override public Object get(int index) { return index < values.length ? values[index] : null; }
        };
    }

    @Test
    void aComputerOnTheLocomotiveDrivesItsTrain() throws LuaException {
        ServerLevel level = TestServer.level();
        track(level);
        // One block above the track at x 7320.
        BlockPos bogey = new BlockPos(X0 + 20, Y + 1, Z);
        train = locomotive(level, bogey, "Lua Express");
        assertNotNull(train);
        ServerSubLevel sub = SubLevelData.resolve(level, train.car().subLevelId());
        // The bogey's plot position is the plot's centre block offset by the bogey's local
        // position. The first stone sits directly above it.
        BlockPos localBogey = sub.getPlot().getCenterBlock().offset(train.car().bogeys().get(0).localPos());
        BlockPos seat = localBogey.above();
        // Reading the level at that plot position must find the stone carried over from the world.
        assertTrue(level.getBlockState(seat).is(Blocks.STONE), "the car's blocks are in its plot");

        LoconauticsLuaApi api = new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return level; }
            @Override public BlockPos getPosition() { return seat; }
            @Override public void queueEvent(String event, Object... arguments) { }
        });
        LoconauticsTrainPeripheral handle = api.getTrain();
        assertEquals(train.id().toString(), handle.getId());
        assertEquals("Lua Express", handle.getName());
        // The bearing axle is one block west of the bogey in the plot. Asking it for a peripheral
        // from above must return the very instance getTrain gave.
        assertSame(handle, level.getCapability(PeripheralCapability.get(), localBogey.relative(Direction.WEST), Direction.UP),
                "the axle's peripheral is the handle getTrain gave");
        // One carriage, because the locomotive is a single car.
        assertEquals(1, handle.getCarriageCount());
        assertFalse(handle.isDerailed());
        // The drivetrain report is exactly a map with ok set to true.
        assertEquals(java.util.Map.of("ok", true), handle.getDrivetrain());
        assertTrue(api.getTransmission().isConnected());
        handle.setName("Renamed");
        assertEquals("Renamed", handle.getName());

        // Driving needs manual control first; a brake scale is 0 to 1.
        LuaException notHeld = assertThrows(LuaException.class, () -> handle.setTargetSpeed(0.2));
        assertTrue(notHeld.getMessage().contains("setManualControl"), notHeld.getMessage());
        handle.setManualControl(true);
        assertTrue(handle.isManualControl());
        // 2 is outside the allowed 0 to 1 brake scale, and stopIn rejects a distance of 0.0.
        assertThrows(LuaException.class, () -> handle.setBrakeScale(2));
        assertThrows(LuaException.class, () -> handle.stopIn(args(0.0)));

        // The held demands reach the train on the next tick.
        assertFalse(handle.isBraked());
        // The brake shows up only after a server tick.
        handle.setBrakeScale(1);
        TestServer.tick(1);
        assertTrue(handle.isBraked(), "the computer's brake reached the train");

        // The computer going away hands the train back.
        api.shutdown();
        // shutdown releases manual control without an explicit setManualControl(false).
        assertFalse(handle.isManualControl());
    }

    /** A one-car locomotive on the track: bogey, bearing axle beside it (shaft face west), transmission on that face. */
    private static SableTrain locomotive(ServerLevel level, BlockPos bogey, String name) {
        // The bogey's axis is X, so it runs along the east-west track.
        level.setBlock(bogey, AllBlocks.SMALL_BOGEY.getDefaultState().setValue(AbstractBogeyBlock.AXIS, Direction.Axis.X), 3);
        // Three stones sit above the bogey, at the same x and then 1 and 2 blocks west. They form
        // the car body the computer is later placed in.
        for (int i = 0; i < 3; i++) level.setBlock(bogey.above().relative(Direction.WEST, i), Blocks.STONE.defaultBlockState(), 3);
        // The bearing axle is just west of the bogey and faces west. The transmission is two
        // blocks west, on that face.
        level.setBlock(bogey.relative(Direction.WEST), LoconauticsRegistries.BEARING_AXLE.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST), 3);
        level.setBlock(bogey.relative(Direction.WEST, 2), LoconauticsRegistries.TRANSMISSION.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST), 3);
        // Assembles toward +x, east along the track, with a fresh random id and the given name.
        return SableTrainSpawner.assembleAt(level, bogey, new Vec3(1, 0, 0), UUID.randomUUID(), name);
    }

    private void track(ServerLevel level) {
        graph = new TrackGraph();
        Vec3 up = new Vec3(0, 1, 0);
        // The two nodes sit at block centres (+0.5) at each end of the span, with up as their
        // normal.
        TrackNode west = graph.addNode(new TrackNodeLocation(X0 + .5, Y, Z + .5).in(level), 1, up);
        TrackNode east = graph.addNode(new TrackNodeLocation(X1 + .5, Y, Z + .5).in(level), 1, up);
        // Edges are added in both directions, with no curve, so the graph is a straight line
        // usable both ways.
        graph.putConnection(west, east, new TrackEdge(west, east, null, TrackMaterial.ANDESITE));
        graph.putConnection(east, west, new TrackEdge(east, west, null, TrackMaterial.ANDESITE));
        Create.RAILWAYS.trackNetworks.put(graph.id, graph);
        // The visible track blocks match the graph's span and are placed with flag 2, like the
        // cleanup.
        for (int x = X0; x <= X1; x++)
            level.setBlock(new BlockPos(x, Y, Z), AllBlocks.TRACK.getDefaultState().setValue(TrackBlock.SHAPE, TrackShape.XO), 2);
    }
}
