// Stand-in for Ponder: net.createmod.ponder.foundation.PonderIndex, keeps the plugins and the story boards they
// register per component, and builds a component's scenes by running its story boards.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.level.PonderLevel;
import net.createmod.ponder.api.registration.MultiSceneBuilder;
import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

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
            plugin.registerTags(new PonderTagRegistrationHelper<>() {
            });
        }
    }

    public static List<StoryBoardEntry> getStoryBoards(ResourceLocation component) {
        return STORY_BOARDS.getOrDefault(component, List.of());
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
