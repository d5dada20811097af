/*
 * Registers Ponder storyboards for the hose parts and for the blocks they work with. Each
 * forComponents call binds a component id to one or more HoseScenes methods, each paired with a
 * schematic path under "hose/". The same scene method is often listed under several components so
 * it can be opened from any of them, and one schematic can back several scenes, as "hose/winch"
 * does for connect, winch and freeSpin.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.boiler.BoilerBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;

public class HosePonderPlugin implements PonderPlugin {
    @Override
    public String getModId() {
        // Namespace this plugin reports to Ponder; it differs from the "simulated" namespace that
        // LoconauticsPonderPlugin reports.
        return "loconautics";
    }

    @Override
    public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
        helper.forComponents(LoconauticsRegistries.HOSE.getId())
                .addStoryBoard("hose/winch", HoseScenes::connect)
                .addStoryBoard("hose/pump", HoseScenes::fluid)
                .addStoryBoard("hose/relay", HoseScenes::ropeConnector);

        helper.forComponents(LoconauticsRegistries.HOSE_WINCH.getId())
                .addStoryBoard("hose/winch", HoseScenes::connect)
                .addStoryBoard("hose/winch", HoseScenes::winch)
                .addStoryBoard("hose/winch", HoseScenes::freeSpin)
                .addStoryBoard("hose/pump", HoseScenes::fluid);

        helper.forComponents(LoconauticsRegistries.HOSE_NOZZLE.getId())
                .addStoryBoard("hose/dock", HoseScenes::nozzle)
                .addStoryBoard("hose/pump", HoseScenes::fluid)
                .addStoryBoard("hose/socket", HoseScenes::socket);

        helper.forComponents(LoconauticsRegistries.HOSE_CONNECTOR.getId())
                .addStoryBoard("hose/link", HoseScenes::connectorLink)
                .addStoryBoard("hose/connector", HoseScenes::connector)
                .addStoryBoard("hose/connector", HoseScenes::connectorSpeed)
                .addStoryBoard("hose/relay", HoseScenes::ropeConnector);

        // The gray fluid hatch is addressed by an id built from a literal path rather than a
        // registry handle, so that path has to match the registered block's name.
        helper.forComponents(LoconauticsConstants.id("fluid_hatch_gray"))
                .addStoryBoard("hose/socket", HoseScenes::socket)
                .addStoryBoard("hose/boiler", HoseScenes::boiler)
                .addStoryBoard("hose/dock", HoseScenes::nozzle);

        // The ribbed industrial boiler body is picked from the extra-body table by family, then by
        // variant.
        helper.forComponents(BoilerBlocks.EXTRA_BODIES.get("industrial").get("ribbed").getId())
                .addStoryBoard("hose/boiler", HoseScenes::boiler);

        // A component from the "simulated" namespace gets the relay scene as well, so it can also
        // be opened from that rope connector.
        helper.forComponents(ResourceLocation.fromNamespaceAndPath("simulated", "rope_connector"))
                .addStoryBoard("hose/relay", HoseScenes::ropeConnector);
    }
}
