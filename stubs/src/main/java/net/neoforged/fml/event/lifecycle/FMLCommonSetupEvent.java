// Stand-in for NeoForge: net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent.
package net.neoforged.fml.event.lifecycle;

/** Common setup, posted after the registries are filled. */
public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
