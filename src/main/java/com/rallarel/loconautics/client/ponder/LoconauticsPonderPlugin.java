/*
 * Hooks the steel cable into Ponder by reusing the rope intro and rope connection scenes from
 * RopeScenes, both of which are built on the shared "rope" schematic.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.foundation.ponder.CreatePonderPlugin;

import dev.simulated_team.simulated.ponder.scenes.RopeScenes;

import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.registration.PonderTagRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public class LoconauticsPonderPlugin extends CreatePonderPlugin {
    @Override
    public String getModId() {
        // Reports "simulated" as the namespace, not the "loconautics" namespace that the hose
        // plugin uses.
        return "simulated";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.forComponents(LoconauticsRegistries.STEEL_CABLE.getId())
                .addStoryBoard("rope", RopeScenes::ropeIntro)
                .addStoryBoard("rope", RopeScenes::ropeConnections);
    }

    @Override
    public void registerTags(PonderTagRegistrationHelper<ResourceLocation> helper) {
    }
}
