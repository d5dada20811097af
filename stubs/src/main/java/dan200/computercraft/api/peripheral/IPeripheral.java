// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.IPeripheral.
package dan200.computercraft.api.peripheral;

public interface IPeripheral {
}
