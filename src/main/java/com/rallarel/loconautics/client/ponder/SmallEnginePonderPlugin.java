/*
 * Registers the small engine's ponder scenes under the loconautics mod id. One scene uses the
 * small_engine template and four share the small_engine_row template, and all five are attached to
 * the id of every engine colour in a single call.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.content.combustion.SmallEngineBlocks;
import com.rallarel.loconautics.foundation.ColorOrder;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.DyeColor;

/** Ponder story boards for the small engine: a single engine scene and four engine row scenes, registered onto every colour of engine. */
@SuppressWarnings("unused")
public class SmallEnginePonderPlugin implements PonderPlugin {

	@Override
	public String getModId() {
		return "loconautics";
	}

	@Override
	public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
		helper.forComponents(engines())
				.addStoryBoard("small_engine", SmallEngineScenes::single)
				.addStoryBoard("small_engine_row", SmallEngineScenes::pipes)
				.addStoryBoard("small_engine_row", SmallEngineScenes::tandem)
				.addStoryBoard("small_engine_row", SmallEngineScenes::redstone)
				.addStoryBoard("small_engine_row", SmallEngineScenes::panel);
	}

	/**
	 * Collects one block id per colour, in the order ColorOrder.ORDER lists them, so every
	 * coloured engine opens the same set of scenes.
	 */
	private static List<ResourceLocation> engines() {
		List<ResourceLocation> ids = new ArrayList<>();
		for (DyeColor color : ColorOrder.ORDER)
			ids.add(SmallEngineBlocks.ENGINES.get(color).getId());
		return ids;
	}

}
