// Stand-in for Veil: foundry.veil.api.network.handler.ServerPacketContext.
package foundry.veil.api.network.handler;

public class ServerPacketContext {
}
