// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.IComputerAccess.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
}
