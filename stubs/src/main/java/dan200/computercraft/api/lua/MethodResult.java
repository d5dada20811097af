// Stand-in for ComputerCraft: dan200.computercraft.api.lua.MethodResult.
package dan200.computercraft.api.lua;

public class MethodResult {
}
