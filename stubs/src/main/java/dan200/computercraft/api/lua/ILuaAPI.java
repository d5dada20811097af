// Stand-in for ComputerCraft: dan200.computercraft.api.lua.ILuaAPI.
package dan200.computercraft.api.lua;

public interface ILuaAPI {
}
