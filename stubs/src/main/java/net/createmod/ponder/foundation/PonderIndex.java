// Stand-in for Ponder: net.createmod.ponder.foundation.PonderIndex, keeps the plugins and the story boards they
// register per component, and builds a component's scenes by running its story boards.
package net.createmod.ponder.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final Map<ResourceLocation, List<StoryBoardEntry>> STORY_BOARDS = new LinkedHashMap<>();

    public record StoryBoardEntry(String namespace, String schematicPath, PonderStoryBoard board) {
    }

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    public static void registerAll() {
        STORY_BOARDS.clear();
        for (PonderPlugin plugin : PLUGINS) {
            plugin.registerScenes(new SceneHelper(plugin.getModId()));
            // Registered tags are dropped: this helper overrides nothing, so whatever a plugin
            // passes to it is not kept, unlike Ponder's index, which records the tags.
            plugin.registerTags(new PonderTagRegistrationHelper<>() {
            });
        }
    }

    public static List<StoryBoardEntry> getStoryBoards(ResourceLocation component) {
        return STORY_BOARDS.getOrDefault(component, List.of());
    }

    /**
     * The scenes of a component, as Ponder's UI builds them when it opens: for each story board a ponder level
     * holding its schematic (assets/NAMESPACE/ponder/PATH.nbt in the client packs; none is an empty level), and
     * the story board run on a scene builder.
     */
    public static List<PonderScene> compile(ResourceLocation component) {
        List<PonderScene> scenes = new ArrayList<>();
        for (StoryBoardEntry entry : getStoryBoards(component)) {
            PonderLevel level = new PonderLevel();
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(entry.namespace(), "ponder/" + entry.schematicPath() + ".nbt");
            Optional<Resource> schematic = Minecraft.getInstance().getResourceManager().getResource(file);
            if (schematic.isPresent()) {
                try (InputStream in = schematic.get().open()) {
                    StructureTemplate template = new StructureTemplate();
                    template.load(BuiltInRegistries.BLOCK.asLookup(), NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
                    template.placeInWorld(level, BlockPos.ZERO, BlockPos.ZERO, new StructurePlaceSettings(), RandomSource.create(), 2);
                } catch (IOException e) {
                    throw new UncheckedIOException("Could not read schematic " + file, e);
                }
            } else {
                System.out.println("[ponder] missing schematic " + file);
            }
            PonderScene scene = new PonderScene(level, entry.namespace(), entry.schematicPath());
            entry.board().program(new PonderSceneBuilder(scene), new PonderSceneBuildingUtil());
            scenes.add(scene);
        }
        return scenes;
    }

    private record SceneHelper(String namespace) implements PonderSceneRegistrationHelper<ResourceLocation> {
        @Override
        public MultiSceneBuilder forComponents(ResourceLocation... components) {
            return forComponents(List.of(components));
        }

        @Override
        public MultiSceneBuilder forComponents(Iterable<? extends ResourceLocation> components) {
            List<ResourceLocation> all = new ArrayList<>();
            components.forEach(all::add);
            return new MultiSceneBuilder() {
                @Override
                public MultiSceneBuilder addStoryBoard(String schematicPath, PonderStoryBoard storyBoard) {
                    StoryBoardEntry entry = new StoryBoardEntry(namespace, schematicPath, storyBoard);
                    for (ResourceLocation component : all)
                        STORY_BOARDS.computeIfAbsent(component, k -> new ArrayList<>()).add(entry);
                    return this;
                }
            };
        }
    }
}
