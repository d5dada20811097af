// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.NotAttachedException.
package dan200.computercraft.api.peripheral;

public class NotAttachedException {
}
