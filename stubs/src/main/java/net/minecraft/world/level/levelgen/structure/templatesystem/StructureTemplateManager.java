// Stand-in for Minecraft: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.block.Block;

/** Structure templates by id, read once from the data packs' structure/ID.nbt files. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new HashMap<>();
    private final ResourceManager resourceManager;
    private final HolderGetter<Block> blockLookup;

    public StructureTemplateManager(ResourceManager resourceManager, HolderGetter<Block> blockLookup) {
        this.resourceManager = resourceManager;
        this.blockLookup = blockLookup;
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::load);
    }

    private Optional<StructureTemplate> load(ResourceLocation id) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "structure/" + id.getPath() + ".nbt");
        return resourceManager.getResource(file).map(resource -> {
            // A read failure throws here, whereas Minecraft's manager logs it and gives an empty
            // result; only data pack resources are searched, not the world's generated folder.
            try (InputStream in = resource.open()) {
                StructureTemplate template = new StructureTemplate();
                template.load(blockLookup, NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
                return template;
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read structure " + id, e);
            }
        });
    }
}
