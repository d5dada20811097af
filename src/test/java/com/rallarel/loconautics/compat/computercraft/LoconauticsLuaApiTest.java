/*
 * Builds a LoconauticsLuaApi for a computer standing on the ground off any train, through an
 * IComputerSystem that ignores queued events. The test checks each entry point's LuaException by a
 * substring of its message. The remote-control config value is switched off, then on, and then
 * restored in finally, so later tests see it unchanged.
 */
package com.rallarel.loconautics.compat.computercraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rallarel.loconautics.TestServer;
import com.rallarel.loconautics.config.LoconauticsConfig;
import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.IComputerSystem;
import dan200.computercraft.api.lua.LuaException;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** The global {@code loconautics} Lua API, as ComputerCraft builds it for a computer standing on the ground. */
class LoconauticsLuaApiTest {

    private static LoconauticsLuaApi computerAt(BlockPos pos) {
        // The level is fetched from TestServer each time it is asked for, not captured when the
        // API is built.
        return new LoconauticsLuaApi(new IComputerSystem() {
            @Override public ServerLevel getLevel() { return TestServer.level(); }
            @Override public BlockPos getPosition() { return pos; }
            @Override public void queueEvent(String event, Object... arguments) { }
        });
    }

    private static IArguments args(Object... values) {
        return new IArguments() {
            @Override public int count() { return values.length; }
            // An index past the values gives null, just as a missing Lua argument would.
            @Override public Object get(int index) { return index < values.length ? values[index] : null; }
        };
    }

    private static void assertLuaError(String part, Executable call) {
        LuaException error = assertThrows(LuaException.class, call);
        // Passes when the message contains the given part. On failure, the full message is shown.
        assertTrue(error.getMessage().contains(part), error.getMessage());
    }

    @Test
    void aComputerOffATrainOnlyReachesFurtherWithRemoteControl() {
        TestServer.get();
        LoconauticsLuaApi api = computerAt(new BlockPos(7100, 100, 100));
        // The API's first global name must be "loconautics".
        assertEquals("loconautics", api.getNames()[0]);
        assertLuaError("not inside a train", api::getTrain);
        assertLuaError("not inside a train", api::getTransmission);

        // Kept so that finally can restore the value this test changes.
        boolean remote = LoconauticsConfig.CC_REMOTE_CONTROL.get();
        try {
            LoconauticsConfig.CC_REMOTE_CONTROL.set(false);
            String id = UUID.randomUUID().toString();
            // With remote control off, every remote entry point must give the same error whatever
            // its arguments, even though the id is a well-formed UUID.
            for (Executable call : List.<Executable>of(() -> api.getTrainById(id), () -> api.getTurntableById(id),
                    () -> api.stopTrains(args()), () -> api.holdSignal(args(id)), () -> api.releaseSignal(args(id)),
                    () -> api.setPoint(args("a", "b")), () -> api.clearPoint("a"))) {
                assertLuaError("remote control is switched off", call);
            }

            LoconauticsConfig.CC_REMOTE_CONTROL.set(true);
            // A string that is not a UUID gives a different error from a valid id that matches no
            // train.
            assertLuaError("not a train id", () -> api.getTrainById("express"));
            assertLuaError("no loaded train has that id", () -> api.getTrainById(id));
            assertLuaError("no assembled turntable has that id", () -> api.getTurntableById(id));
            assertLuaError("no signal has that id", () -> api.holdSignal(args(id)));
        } finally {
            LoconauticsConfig.CC_REMOTE_CONTROL.set(remote);
        }
    }
}
