/*
 * Registers Ponder scenes for the mod's boiler, bogey, gauge panel and dashboard blocks.
 * registerScenes groups block ids with forComponents and chains storyboards on each group. Each
 * storyboard pairs a schematic path with a scene method from the scene classes. Many scenes are
 * attached to several groups; the assembly scene, for example, is listed under both fireboxes and
 * bodies. fireboxIds and bodyIds gather each family's ids, dyed and extra variants included, into
 * one list.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.content.dashboard.DashboardBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Attaches the boiler, panel and dashboard Ponder scenes to their blocks.
 */
public class BoilerPonderPlugin implements PonderPlugin {

    @Override
    public String getModId() {
        // This is the namespace of the mod's own ids below. The steam whistle id is built
        // separately under the create namespace.
        return "loconautics";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        // Most of these stories reuse the boiler/barrel schematic and differ only in the scene
        // method, so one layout serves the ratio, level, failure and fire stories.
        helper.forComponents(fireboxIds())
                .addStoryBoard("boiler/barrel", FireboxScenes::fire)
                .addStoryBoard("boiler/firebox_row", FireboxScenes::row)
                .addStoryBoard("boiler/stoker", FireboxScenes::stoker)
                .addStoryBoard("boiler/boiler", BoilerSetupScenes::assembly)
                .addStoryBoard("boiler/barrel", BoilerScenes::ratio)
                .addStoryBoard("boiler/barrel", BoilerScenes::level)
                .addStoryBoard("boiler/barrel", BoilerScenes::failure);

        helper.forComponents(bodyIds())
                .addStoryBoard("boiler/boiler", BoilerSetupScenes::assembly)
                .addStoryBoard("boiler/water", BoilerScenes::water)
                .addStoryBoard("boiler/barrel", BoilerScenes::ratio)
                .addStoryBoard("boiler/barrel", BoilerScenes::level)
                .addStoryBoard("boiler/barrel", BoilerScenes::smokestack)
                .addStoryBoard("boiler/barrel", BoilerScenes::takeoff);

        helper.forComponents(BoilerBlocks.STEAM_TAKEOFF.getId())
                .addStoryBoard("boiler/barrel", BoilerScenes::takeoff)
                .addStoryBoard("boiler/barrel", BoilerScenes::pressure);

        // The pressure story is also registered under the takeoff group, and failure under the
        // firebox group, so both stories can be reached from each of those blocks.
        helper.forComponents(BoilerBlocks.SMART_SAFETY_VALVE.getId(), BoilerBlocks.VALVE_ITEM.getId())
                .addStoryBoard("boiler/barrel", BoilerScenes::pressure)
                .addStoryBoard("boiler/barrel", BoilerScenes::failure);

        // The whistle is Create's own block.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("create", "steam_whistle"))
                .addStoryBoard("boiler/barrel", BoilerScenes::whistle);

        // Each bogey scene has its own schematic, unlike the boiler stories above that share
        // boiler/barrel.
        helper.forComponents(BoilerBlocks.BOILER_BOGEY.getId())
                .addStoryBoard("boiler/bogey_wheels", BoilerBogeyScenes::wheels)
                .addStoryBoard("boiler/bogey_control", BoilerBogeyScenes::control)
                .addStoryBoard("boiler/bogey_boiler", BoilerBogeyScenes::boiler);

        helper.forComponents(BoilerBlocks.LOCOMOTIVE_GAUGE.getId())
                .addStoryBoard("boiler/barrel", BoilerScenes::gauge)
                .addStoryBoard("panel/panel", PanelScenes::parts);

        // The gauge controls share the same panel stories.
        helper.forComponents(BoilerBlocks.GAUGE_BUTTON_ITEM.getId(),
                        BoilerBlocks.GAUGE_LEVER_ITEM.getId(),
                        BoilerBlocks.GAUGE_SWITCH_ITEM.getId())
                .addStoryBoard("panel/panel", PanelScenes::parts)
                .addStoryBoard("panel/panel", PanelScenes::controls)
                .addStoryBoard("panel/panel", PanelScenes::gui)
                .addStoryBoard("panel/panel", PanelScenes::look)
                .addStoryBoard("panel/panel", PanelScenes::glass)
                .addStoryBoard("panel/panel_targets", PanelScenes::targets);

        // Every dashboard variant shares the desk story.
        helper.forComponents(DashboardBlocks.DASHBOARDS.values().stream()
                        .map(DeferredHolder::getId)
                        .toList())
                .addStoryBoard("dashboard/dashboard", DashboardScenes::desk);
    }

    /**
     * Starts with the firebox stocker, then walks the two-level DYED_FIREBOXES and EXTRA_FIREBOXES
     * maps and adds the id of every block in each inner map. The list order follows the maps'
     * iteration order.
     */
    private static List<ResourceLocation> fireboxIds() {
        List<ResourceLocation> ids = new ArrayList<>();
        ids.add(BoilerBlocks.FIREBOX_STOCKER.getId());
        BoilerBlocks.DYED_FIREBOXES.values().forEach(byColor -> byColor.values().forEach(b -> ids.add(b.getId())));
        BoilerBlocks.EXTRA_FIREBOXES.values().forEach(byKind -> byKind.values().forEach(b -> ids.add(b.getId())));
        return ids;
    }

    /**
     * Gathers the body family the same way fireboxIds does. The smokestack is added first, so it
     * shares every body story.
     */
    private static List<ResourceLocation> bodyIds() {
        List<ResourceLocation> ids = new ArrayList<>();
        ids.add(LoconauticsRegistries.SMOKESTACK.getId());
        BoilerBlocks.DYED_BODIES.values().forEach(byColor -> byColor.values().forEach(b -> ids.add(b.getId())));
        BoilerBlocks.EXTRA_BODIES.values().forEach(byKind -> byKind.values().forEach(b -> ids.add(b.getId())));
        return ids;
    }
}
