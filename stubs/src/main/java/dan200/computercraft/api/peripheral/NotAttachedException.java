// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.NotAttachedException, the computer is no longer attached.
package dan200.computercraft.api.peripheral;

public class NotAttachedException extends IllegalStateException {
    public NotAttachedException() {
        super("You are not attached to this computer");
    }
}
