// Stand-in for Create: com.simibubi.create.content.contraptions.Contraption.
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** A group of blocks moved together: their states by local position, and their storage. */
public class Contraption {
    public BlockPos anchor = BlockPos.ZERO;
    public boolean hasUniversalCreativeCrate;
    protected final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new HashMap<>();
    protected final MountedStorageManager storage = new MountedStorageManager();
    private ContraptionWorld world;

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    public ContraptionWorld getContraptionWorld() {
        if (world == null)
            world = new ContraptionWorld(this);
        return world;
    }

    public MountedStorageManager getStorage() {
        return storage;
    }
}
