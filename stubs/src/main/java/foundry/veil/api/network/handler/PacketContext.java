// Stand-in for Veil: foundry.veil.api.network.handler.PacketContext.
package foundry.veil.api.network.handler;

public class PacketContext {
}
