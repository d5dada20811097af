/*
 * Checks that the mod's ComputerCraft peripherals are reachable and behave as Lua expects.
 * ComputerCraft's capability registration runs once for the whole class. Each test places one
 * block, lets the server tick, and looks the peripheral up through the block capability. It then
 * calls the peripheral's Lua-facing methods directly. An after-each hook clears all three test
 * positions, so no test sees a block left by another.
 */
package com.rallarel.loconautics.compat.computercraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ComputerCraft is absent here, so its capability registration is called as Loconautics calls it
 * when the mod is loaded; each peripheral is then found the way a computer finds it: the
 * peripheral capability of the block beside it.
 */
class PeripheralsTest {
    /**
     * The three positions are ten blocks apart on one row far from the origin, so the blocks and
     * their capabilities never touch each other.
     */
    private static final BlockPos FIREBOX = new BlockPos(7010, 100, 10);
    private static final BlockPos TRANSMISSION = new BlockPos(7020, 100, 10);
    private static final BlockPos TURNTABLE = new BlockPos(7030, 100, 10);

    @BeforeAll
    static void registerPeripherals() {
        // Obtains the shared test server first, so a level and registries exist before
        // capabilities are registered.
        TestServer.get();
        // Registration runs against a freshly built event, once for the class; every peripheral
        // lookup below depends on it.
        LoconauticsCCPlugin.onRegisterCapabilities(new RegisterCapabilitiesEvent());
    }

    @AfterEach
    void clear() {
        // Flag 3 both updates neighbours and sends the change to clients, the same flags the tests
        // use to place the blocks.
        for (BlockPos pos : List.of(FIREBOX, TRANSMISSION, TURNTABLE)) {
            TestServer.level().setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    private static IPeripheral peripheralAt(BlockPos pos, Direction side) {
        // Asks the level for the peripheral capability on one face, the same lookup a computer on
        // that side would make.
        return TestServer.level().getCapability(PeripheralCapability.get(), pos, side);
    }

    /**
     * A minimal argument list over the given values. Reading past the end returns null instead of
     * throwing, so a method that reads an absent argument sees null.
     */
    private static IArguments args(Object... values) {
        return new IArguments() {
            @Override public int count() { return values.length; }
            @Override public Object get(int index) { return index < values.length ? values[index] : null; }
        };
    }

    @Test
    void aFireboxIsAPeripheralOnEveryFace() {
        ServerLevel level = TestServer.level();
        level.setBlock(FIREBOX, BoilerBlocks.FIREBOX.get().defaultBlockState(), 3);
        // A few server ticks pass between placing the block and querying it, as they would before
        // a computer beside it looked.
        TestServer.tick(5);
        FireboxPeripheral firebox = assertInstanceOf(FireboxPeripheral.class, peripheralAt(FIREBOX, Direction.NORTH));
        assertEquals("loconautics:firebox", firebox.getType());
        // The same object comes back for a second face, so one peripheral instance serves the
        // block and it keeps no per-side state.
        assertSame(firebox, peripheralAt(FIREBOX, Direction.UP));
        // A firebox on its own is a whole boiler: valid, unlit, its state named in lower case for Lua.
        assertTrue(firebox.isValid());
        assertEquals("cold", firebox.getState());
        assertFalse(firebox.isIgnited());
        assertTrue(firebox.getWaterCapacity() > 0);
    }

    @Test
    void aTransmissionOffATrainReportsNoOutputAndNoDrivetrain() {
        ServerLevel level = TestServer.level();
        level.setBlock(TRANSMISSION, LoconauticsRegistries.TRANSMISSION.get().defaultBlockState(), 3);
        TestServer.tick(2);
        TransmissionPeripheral transmission = assertInstanceOf(TransmissionPeripheral.class, peripheralAt(TRANSMISSION, Direction.EAST));
        assertEquals("loconautics:transmission", transmission.getType());
        // Off a train there is nothing to drive, so the output speed reads exactly zero.
        assertEquals(0.0, transmission.getOutputRpm());
        // Both frequency slots are present but hold empty strings, so Lua always gets the two
        // keys.
        assertEquals(Map.of("first", "", "second", ""), transmission.getDirectionFrequency());
        // Asking whether it is connected throws instead of returning false; the message names the
        // missing sub-level.
        LuaException notOnTrain = assertThrows(LuaException.class, transmission::isConnected);
        assertTrue(notOnTrain.getMessage().contains("not in a sub level"), notOnTrain.getMessage());
    }

    @Test
    void aTurntableSequenceIsReplacedOnlyByAValidList() throws LuaException {
        ServerLevel level = TestServer.level();
        level.setBlock(TURNTABLE, LoconauticsRegistries.TURNTABLE_BEARING.get().defaultBlockState(), 3);
        TestServer.tick(2);
        TurntableBearingPeripheral turntable = assertInstanceOf(TurntableBearingPeripheral.class, peripheralAt(TURNTABLE, Direction.DOWN));
        // Lua hands list keys over as doubles; names match ignoring case, a value is truncated, a
        // missing speed is forward and a missing value the type's default; reading gives it back.
        turntable.setInstructions(args(Map.of(1.0, Map.of("type", "TURN_ANGLE", "speed", "Back_Fast", "value", 45.7),
                2.0, Map.of("type", "end"))));
        // Expected read-back: "TURN_ANGLE" and "Back_Fast" come back lower-cased, 45.7 truncates
        // to 45, and the bare "end" entry gains speed "forward" and value 0.
        List<Map<String, Object>> sequence = List.of(Map.of("type", "turn_angle", "speed", "back_fast", "value", 45),
                Map.of("type", "end", "speed", "forward", "value", 0));
        assertEquals(sequence, turntable.getInstructions());
        // The first read-back entry is fed straight back in, so the read form is itself valid
        // input; the sequence shrinks to that one entry.
        turntable.setInstructions(args(Map.of(1.0, turntable.getInstructions().get(0))));
        assertEquals(sequence.subList(0, 1), turntable.getInstructions());

        // A bad list throws and leaves the sequence as it was.
        assertThrows(LuaException.class, () -> turntable.setInstructions(args(Map.of())));
        // An entry that is a plain string instead of a table is rejected.
        assertThrows(LuaException.class, () -> turntable.setInstructions(args(Map.of(1.0, "turn_angle"))));
        // The first entry is valid but the second names an unknown type; the message lists
        // accepted names, such as turn_angle.
        LuaException badType = assertThrows(LuaException.class,
                () -> turntable.setInstructions(args(Map.of(1.0, Map.of("type", "end"), 2.0, Map.of("type", "spin")))));
        assertTrue(badType.getMessage().contains("turn_angle"), badType.getMessage());
        // The sequence is still the one-entry list, so none of the three failed calls replaced any
        // part of it.
        assertEquals(sequence.subList(0, 1), turntable.getInstructions());

        // Commands need the plate assembled.
        LuaException unassembled = assertThrows(LuaException.class, () -> turntable.turnBy(90));
        // Even with a valid sequence stored, a turn command fails while the plate is unassembled.
        assertTrue(unassembled.getMessage().contains("not assembled"), unassembled.getMessage());
    }
}
