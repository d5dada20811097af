// Stand-in for NeoForge: net.neoforged.neoforge.network.handling.IPayloadContext.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the delivery. */
public interface IPayloadContext {
    /** The sending player on the server side, the receiving player on the client side. */
    Player player();

    /** Runs the task on the main thread; a throw completes the future exceptionally. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
