// Stand-in for ComputerCraft: dan200.computercraft.api.lua.IComputerSystem.
package dan200.computercraft.api.lua;

public class IComputerSystem {
}
