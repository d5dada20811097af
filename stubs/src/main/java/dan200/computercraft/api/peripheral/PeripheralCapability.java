// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.PeripheralCapability.
package dan200.computercraft.api.peripheral;

public class PeripheralCapability {
}
