// Stand-in for ComputerCraft: dan200.computercraft.api.lua.ILuaCallback, resumes a Lua call with the event it waited for.
package dan200.computercraft.api.lua;

@FunctionalInterface
public interface ILuaCallback {
    MethodResult resume(Object[] args) throws LuaException;
}
