// Stand-in for NeoForge: net.neoforged.fml.event.lifecycle.FMLClientSetupEvent.
package net.neoforged.fml.event.lifecycle;

/** Client setup, posted after common setup when the process runs a client. */
public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
