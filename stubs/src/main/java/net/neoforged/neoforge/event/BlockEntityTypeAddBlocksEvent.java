// Stand-in for NeoForge: net.neoforged.neoforge.event.BlockEntityTypeAddBlocksEvent.
package net.neoforged.neoforge.event;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Lets mods add blocks to existing block-entity types; the poster applies the collected additions. */
public class BlockEntityTypeAddBlocksEvent extends Event implements IModBusEvent {
    private final Map<BlockEntityType<?>, Set<Block>> added = new LinkedHashMap<>();

    public void modify(BlockEntityType<?> type, Block... blocks) {
        added.computeIfAbsent(type, t -> new LinkedHashSet<>()).addAll(Arrays.asList(blocks));
    }

    public Map<BlockEntityType<?>, Set<Block>> getAdded() {
        return added;
    }
}
