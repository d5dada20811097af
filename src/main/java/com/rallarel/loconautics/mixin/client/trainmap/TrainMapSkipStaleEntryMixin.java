package com.rallarel.loconautics.mixin.client.trainmap;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.foundation.LogFormat;
import com.simibubi.create.CreateClient;
import com.simibubi.create.compat.trainmap.TrainMapManager;
import com.simibubi.create.compat.trainmap.TrainMapSync;
import com.simibubi.create.content.trains.entity.Train;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Hides a train from the map when its sync entry describes fewer carriages than the client's train has.
 *
 * <p>Wraps the entry lookup in {@link TrainMapManager#drawTrains} and returns null for such a stale entry, so the train
 * is skipped until a matching entry arrives.
 */
@Mixin(value = TrainMapManager.class, remap = false)
public abstract class TrainMapSkipStaleEntryMixin {
  /**
   * Trains already reported as skipped, so each is logged once rather than every frame. An id is removed again once
   * its entry matches.
   */
  private static final Set<UUID> LOGGED = new HashSet<>();

  /**
   * Every Map.get in drawTrains passes through here; only a sync entry looked up by UUID is
   * checked.
   */
  @WrapOperation(
      method = "drawTrains",
      at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
  private static Object loconautics$skipStaleEntry(Map<?, ?> map, Object key, Operation<Object> original) {
    Object entry = original.call(map, key);
    // Any other entry, or a key that isn't a UUID, is returned unchanged.
    if (entry instanceof TrainMapSync.TrainMapSyncEntry sync && key instanceof UUID id) {
      Train train = CreateClient.RAILWAYS.trains.get(id);
      // A missing dimensions list counts as zero carriages. An unknown train is never skipped.
      if (train != null && (sync.dimensions == null || sync.dimensions.size() < train.carriages.size())) {
        // Returning null skips this train on the map; logged once per train.
        if (LOGGED.add(id))
          LoconauticsConstants.LOGGER.info(
              "[trainmap] skipped train {} on the map, client has {} carriages but the sync entry has {}",
              LogFormat.shortId(id), train.carriages.size(),
              sync.dimensions == null ? 0 : sync.dimensions.size());
        // The set is only changed on the render path, so it needs no locking there.
        return null;
      }
      // Also runs when the client doesn't know the train.
      LOGGED.remove(id); // entry matches again, so a later skip is logged anew
      return entry;
    }
    return entry;
  }
}
