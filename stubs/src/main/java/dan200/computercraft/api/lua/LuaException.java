// Stand-in for ComputerCraft: dan200.computercraft.api.lua.LuaException.
package dan200.computercraft.api.lua;

public class LuaException {
}
