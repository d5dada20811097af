// Stand-in for ComputerCraft: dan200.computercraft.api.lua.IArguments.
package dan200.computercraft.api.lua;

public interface IArguments {
}
