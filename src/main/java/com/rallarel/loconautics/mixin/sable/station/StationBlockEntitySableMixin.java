/*
 * Extends Create's station block entity in three ways. Assembly of Create trains is blocked when
 * the config disables them. Each server tick, the station detects a Sable train parked at it, or
 * one approaching within 30 blocks, and broadcasts its name, carriage icons, map colour, icon and
 * distance to clients. A previous-train icon is also stored with the station's saved data and
 * exposed through StationLastStyle. The tick hook caches the last broadcast values in the unique
 * fields and sends a packet only when something changed, plus a periodic refresh while a train is
 * parked.
 */
package com.rallarel.loconautics.mixin.sable.station;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.network.packets.train.StationParkedSyncPacket;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.rallarel.loconautics.trainphysics.station.StationLastStyle;
import com.simibubi.create.content.contraptions.AssemblyException;
import com.simibubi.create.content.trains.station.GlobalStation;
import com.simibubi.create.content.trains.station.StationBlockEntity;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = StationBlockEntity.class, remap = false)
public abstract class StationBlockEntitySableMixin extends SmartBlockEntity implements StationLastStyle {
	/**
	 * The values from the last broadcast. Each tick compares against them to decide whether to
	 * send.
	 */
	@Unique
	private boolean loconautics$parked;
	@Unique
	private String loconautics$name = "", loconautics$icon = "";
	@Unique
	private List<Integer> loconautics$carriages = List.of();
	@Unique
	private int loconautics$mapColor;
	@Unique
	private String loconautics$lastIcon = "";
	@Unique
	private int loconautics$refreshTick;
	/**
	 * Encodes the station state: Float.MAX_VALUE means no train, 0 means parked, and a value from
	 * 0.01 to 30 is the distance of an approaching train.
	 */
	@Unique
	private float loconautics$approach = Float.MAX_VALUE;
	@Unique
	private static final double loconautics$APPROACH_RANGE = 30d;

	private StationBlockEntitySableMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
		super(type, pos, state);
	}

	@Shadow
	public abstract GlobalStation getStation();

	@Shadow
	public abstract boolean isAssembling();

	@Override
	public String loconautics$getLastIcon() {
		return loconautics$lastIcon;
	}

	@Override
	public void loconautics$setLastIcon(String icon) {
		// A null icon is stored as "", so write never receives null.
		this.loconautics$lastIcon = icon == null ? "" : icon;
	}

	@Inject(method = "read", at = @At("TAIL"))
	private void loconautics$readLastIcon(CompoundTag tag, HolderLookup.Provider registries,
	                                      boolean clientPacket, CallbackInfo ci) {
		// CompoundTag.getString yields "" when the key is absent, so stations saved without this
		// key load with an empty icon.
		this.loconautics$lastIcon = tag.getString("LoconauticsPrevTrainIcon");
	}

	@Inject(method = "write", at = @At("HEAD"))
	private void loconautics$writeLastIcon(CompoundTag tag, HolderLookup.Provider registries,
	                                       boolean clientPacket, CallbackInfo ci) {
		tag.putString("LoconauticsPrevTrainIcon", loconautics$lastIcon);
	}

	@Inject(method = "assemble", at = @At("HEAD"), cancellable = true)
	private void loconautics$blockCreateAssembly(UUID playerUUID, CallbackInfo ci) {
		// With Create trains enabled, the original assemble runs. Otherwise an assembly error is
		// reported with carriage index -1, and assembly is cancelled.
		if (LoconauticsConfig.ENABLE_CREATE_TRAINS.get()) return;
		((StationBlockEntityAccessor) this).loconautics$exception(
				new AssemblyException(Component.translatable("loconautics.station.createtrain.disabled")), -1);
		ci.cancel();
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void loconautics$detectParkedSableTrain(CallbackInfo ci) {
		Level level = this.getLevel();
		// Detection runs only on the server.
		if (!(level instanceof ServerLevel serverLevel)) return;

		boolean parked = false;
		String name = "";
		List<Integer> carriages = List.of();
		int mapColor = 0;
		String icon = "";
		float approach = Float.MAX_VALUE;
		GlobalStation station = this.getStation();
		// While the station is assembling, or has no GlobalStation, the defaults stand and the
		// state reads as no train.
		if (!this.isAssembling() && station != null) {
			SableTrain train = SableTrainSpawner.findParkedTrain(serverLevel, station);
			if (train != null) {
				parked = true;
				approach = 0f;
			} else {
				SableTrain inbound = SableTrainSpawner.findApproachingTrain(serverLevel, station);
				double gap = SableTrainSpawner.approachDistance(inbound, station);
				// A gap of Double.MAX_VALUE is rejected before the range check. For example, a gap
				// of 12.5 gives an approach of 12.5f, while a gap of 31 leaves train null.
				if (gap < Double.MAX_VALUE && gap <= loconautics$APPROACH_RANGE) {
					// For an approaching train, the name and icons shown are those of the
					// consist's front car.
					train = ConsistNose.of(inbound).car();
					// Clamped to at least 0.01 so an approaching train can never be reported as 0,
					// which means parked. For example, a gap of 0.003 is sent as 0.01.
					approach = (float) Math.max(0.01, gap);
				}
			}
			if (train != null) {
				name = SableTrainSpawner.trainName(serverLevel, train);
				carriages = SableTrainSpawner.consistCarriageIcons(serverLevel, train);
				mapColor = train.mapColorIndex();
				icon = train.iconType();
			}
		}

		// Any difference from the cached state triggers a broadcast and updates the cache.
		// Clearing a departed train also counts, because the state returns to the defaults.
		if (approach != loconautics$approach || parked != loconautics$parked
				|| !name.equals(loconautics$name) || !carriages.equals(loconautics$carriages)
				|| mapColor != loconautics$mapColor || !icon.equals(loconautics$icon)
				|| approach != loconautics$approach) {
			loconautics$parked = parked;
			loconautics$name = name;
			loconautics$carriages = carriages;
			loconautics$mapColor = mapColor;
			loconautics$icon = icon;
			loconautics$approach = approach;
			StationParkedSyncPacket.broadcast(this.getBlockPos(), parked, name, carriages, mapColor, icon, approach);
		} else if (parked && loconautics$refreshTick % 20 == 0) {
			// unchanged but parked: re-send the state every 20 ticks
			StationParkedSyncPacket.broadcast(this.getBlockPos(), true, name, carriages, mapColor, icon, 0f);
		}
		// The counter advances every server tick, including ticks that broadcast, so refreshes
		// follow a fixed 20-tick cadence rather than the time since the last change.
		loconautics$refreshTick++;
	}
}
