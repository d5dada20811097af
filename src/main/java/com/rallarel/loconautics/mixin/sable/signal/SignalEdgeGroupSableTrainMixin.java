/*
 * Makes Create's signal edge groups also count Sable trains held in TrainSignals when deciding
 * occupancy. For a Create train, the group is reported occupied if a Sable train occupies or
 * reserves it. For a shadow train that mirrors a Sable consist, only Sable trains other than its
 * own cars count. For a signal boundary, any occupancy counts, as does a reservation by a
 * different boundary. When none of these hold, Create's original check runs.
 */
package com.rallarel.loconautics.mixin.sable.signal;

import com.rallarel.loconautics.trainphysics.signal.TrainSignals;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.signal.SignalBoundary;
import com.simibubi.create.content.trains.signal.SignalEdgeGroup;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SignalEdgeGroup.class, remap = false)
public abstract class SignalEdgeGroupSableTrainMixin {
	@Shadow
	public UUID id;

	@Inject(method = "isThisOccupiedUnless(Lcom/simibubi/create/content/trains/entity/Train;)Z",
			at = @At("HEAD"), cancellable = true)
	private void loconautics$sableTrainBlocksCreateTrain(Train train, CallbackInfoReturnable<Boolean> cir) {
		// A shadow train must not block itself, so its member cart UUIDs are excluded. A shadow
		// returns here in every case and never reaches the occupied-or-reserved check below.
		if (CreateTrainShadow.isShadow(train)) {
			Set<UUID> own = new HashSet<>();
			CreateTrainShadow.membersOf(train).forEach(member -> own.add(member.cart()));
			if (TrainSignals.heldBySableTrain(id, own)) cir.setReturnValue(true);
			return;
		}
		// Any occupancy or reservation by a Sable train blocks an ordinary Create train. Otherwise
		// Create's own test decides.
		if (TrainSignals.occupied(id) || TrainSignals.reserved(id)) cir.setReturnValue(true);
	}

	@Inject(method = "isThisOccupiedUnless(Lcom/simibubi/create/content/trains/signal/SignalBoundary;)Z",
			at = @At("HEAD"), cancellable = true)
	private void loconautics$sableTrainTurnsSignalRed(SignalBoundary boundary,
													  CallbackInfoReturnable<Boolean> cir) {
		// A reservation made through this same boundary is ignored, so a train's own reservation
		// does not turn that signal red.
		if (TrainSignals.occupied(id) || TrainSignals.reservedOtherThan(id, boundary.getId())) {
			cir.setReturnValue(true);
		}
	}
}
