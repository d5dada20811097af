// Stand-in for NeoForge: net.neoforged.fml.event.lifecycle.ParallelDispatchEvent.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * A setup event, posted on the mod bus. The stand-in loader posts it on the main thread, so
 * enqueued work runs there at once.
 */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    /**
     * Runs the work at once, unlike NeoForge, which queues it until after dispatch.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
