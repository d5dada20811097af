/*
 * Accessor interface over Create's AbstractStationScreen that exposes three private fields by
 * name. A screen is cast to this interface, and each method returns that field's current value on
 * that screen.
 */
package com.rallarel.loconautics.mixin.client.station;

import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.station.AbstractStationScreen;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;

import java.lang.ref.WeakReference;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the station screen's block entity, station and shown train, for the mixins that add to
 * Create's station and assembly screens.
 */
@Mixin(value = AbstractStationScreen.class, remap = false)
public interface AbstractStationScreenAccessor {
	/**
	 * The station block entity the screen was opened for.
	 */
	@Accessor("blockEntity")
	StationBlockEntity loconautics$getBlockEntity();

	/**
	 * The station the screen shows.
	 */
	@Accessor("station")
	GlobalStation loconautics$getStation();

	/**
	 * The train the screen shows; the reference is cleared once the train is gone.
	 */
	@Accessor("displayedTrain")
	WeakReference<Train> loconautics$getDisplayedTrain();
}
