// Stand-in for ComputerCraft: dan200.computercraft.api.ComputerCraftAPI.
package dan200.computercraft.api;

public class ComputerCraftAPI {
}
