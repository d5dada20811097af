// Stand-in for NeoForge: net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent.
package net.neoforged.neoforge.event;

public class BlockEntityTypeAddBlocksEvent {
}
