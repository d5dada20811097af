// Stand-in for NeoForge: net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent.
package net.neoforged.neoforge.event;

import java.util.Arrays;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Lets mods add blocks to existing block-entity types. */
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    public void modify(BlockEntityType<?> type, Block... blocks) {
        type.getValidBlocks().addAll(Arrays.asList(blocks));
    }
}
