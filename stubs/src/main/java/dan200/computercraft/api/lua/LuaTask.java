// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaTask, work run on the server thread for a Lua call.
package dan200.computercraft.api.lua;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface LuaTask {
    @Nullable
    Object[] execute() throws LuaException;
}
