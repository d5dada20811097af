// Stand-in for ComputerCraft: dan200.computercraft.api.peripheral.IComputerAccess, a computer a peripheral is attached to.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
    /** Queues an event on the computer; throws NotAttachedException once the computer has gone. */
    void queueEvent(String event, Object... arguments);
}
