// Stand-in for ComputerCraft: dan200.computercraft.api.lua.ILuaContext.
package dan200.computercraft.api.lua;

public interface ILuaContext {
}
