/*
 * Registers the mod's train-related ponder scenes, grouping storyboards by the blocks whose ponder
 * entry lists them. Several storyboards are added to more than one group. For example,
 * TrainScenes::controls appears for the transmission, every analog controller and the bearing
 * axle. The train casing scenes are registered separately and are also linked as ponder tooltips
 * on the casing and bogey items.
 */
package com.rallarel.loconautics.client.ponder;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.analogcontroller.AnalogControllerBlocks;
import com.rallarel.loconautics.registry.LoconauticsRegistries;
import com.simibubi.create.AllBlocks;

import dev.simulated_team.simulated.ponder.new_ponder_tooltip.NewPonderTooltipManager;

import java.util.ArrayList;
import java.util.List;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

@SuppressWarnings("unused")
public class TrainPonderPlugin implements PonderPlugin {

	@Override
	public String getModId() {
		return "loconautics";
	}

	@Override
	public void registerScenes(PonderSceneRegistrationHelper<ResourceLocation> helper) {
		// The transmission group mixes its own four scenes with three scenes from the train/train
		// template.
		helper.forComponents(LoconauticsRegistries.TRANSMISSION.getId())
				.addStoryBoard("transmission/transmission", TransmissionScenes::single)
				.addStoryBoard("transmission/transmission", TransmissionScenes::direction)
				.addStoryBoard("transmission/transmission", TransmissionScenes::frequency)
				.addStoryBoard("transmission/transmission", TransmissionScenes::panel)
				.addStoryBoard("train/train", TrainScenes::drivetrain)
				.addStoryBoard("train/train", TrainScenes::controls)
				.addStoryBoard("train/train", TrainScenes::assembly)
		;

		// One id per registered analog controller, so every controller variant shows the same
		// scenes.
		helper.forComponents(controllers())
				.addStoryBoard("analog_controller/analog_controller", AnalogControllerScenes::intro)
				.addStoryBoard("analog_controller/analog_controller", AnalogControllerScenes::frequency)
				.addStoryBoard("train/train", TrainScenes::controls)
				;

		helper.forComponents(LoconauticsRegistries.TURNTABLE_BEARING.getId(), LoconauticsRegistries.TURNTABLE_PLATE.getId())
				.addStoryBoard("turntable/turntable", TurntableScenes::assembly)
				.addStoryBoard("turntable/turntable", TurntableScenes::instructions)
				.addStoryBoard("turntable/turntable", TurntableScenes::trigger)
				.addStoryBoard("turntable/turntable_schedule", TurntableScenes::schedule)
				.addStoryBoard("turntable/turntable_diagonal", TurntableScenes::diagonal)
				.addStoryBoard("turntable/turntable_signal", TurntableScenes::signals)
				.addStoryBoard("turntable/turntable_yard", TurntableScenes::parking)
				.addStoryBoard("turntable/turntable_yard", TurntableScenes::maneuver)
				;

		// The bearing axle gets six TrainScenes entries, including the three also listed under the
		// transmission.
		helper.forComponents(LoconauticsRegistries.BEARING_AXLE.getId())
				.addStoryBoard("train/train", TrainScenes::wheels)
				.addStoryBoard("train/train", TrainScenes::front)
				.addStoryBoard("train/train", TrainScenes::frequency)
				.addStoryBoard("train/train", TrainScenes::drivetrain)
				.addStoryBoard("train/train", TrainScenes::controls)
				.addStoryBoard("train/train", TrainScenes::assembly)
				;

		registerCasing(helper);
	}

	//Train casing and bogey scenes, also offered as ponder tooltips on the casing and bogey items
	private static void registerCasing(PonderSceneRegistrationHelper<ResourceLocation> helper) {
		helper.forComponents(AllBlocks.RAILWAY_CASING.getId(), LoconauticsRegistries.BOGEY.getId())
				.addStoryBoard("train_casing/train_casing", TrainCasingScenes::bogeys)
				;
		// The shaft scene also covers Create's small and large bogeys, while the bogeys scene is
		// offered only for the casing and this mod's bogey.
		helper.forComponents(AllBlocks.RAILWAY_CASING.getId(), LoconauticsRegistries.BOGEY.getId(), AllBlocks.SMALL_BOGEY.getId(), AllBlocks.LARGE_BOGEY.getId())
				.addStoryBoard("train_casing/bogey_shaft", TrainCasingScenes::shaft)
				;

		// These ids repeat the titles set in TrainCasingScenes, train_casing_bogeys and
		// train_casing_shaft, so renaming a scene title means changing it here too.
		NewPonderTooltipManager.forItems(AllBlocks.RAILWAY_CASING.asItem(), (Item) LoconauticsRegistries.BOGEY.get(), AllBlocks.SMALL_BOGEY.asItem(), AllBlocks.LARGE_BOGEY.asItem())
				.addScenes(LoconauticsConstants.id("train_casing_bogeys"), LoconauticsConstants.id("train_casing_shaft"))
				;

	}

	private static List<ResourceLocation> controllers() {
		List<ResourceLocation> list = new ArrayList<>();
		// The list follows the iteration order of CONTROLLERS.values().
		AnalogControllerBlocks.CONTROLLERS.values().forEach(holder -> list.add(holder.getId()));
		return list;
	}

}
