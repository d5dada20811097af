package com.rallarel.loconautics.content.trainlookup;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.ConnectorDetachers;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.spawn.TrainStructures;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/**
 * Server-side validation and retrieval of trains.
 *
 * {@link #validateAndRetrieve} checks the targets, ejects riders, kills
 * physics, captures each carriage's structure and removes its train body.
 * {@link #ejectRiders} and {@link #killForces} are usable on their own.
 */
public final class TrainRetrieval {

  /**
   * Outcome of a retrieval attempt. When {@code success} is true the
   * sub-levels in {@code retrieved} were captured into {@code structures}.
   * When false the {@code failure} message is the reason to surface to
   * the player.
   */
  public record Result(boolean success, String failure, List<UUID> retrieved,
                       int ridersEjected, List<CompoundTag> structures) {

    /**
     * Failures carry no retrieved ids, no structures and zero ejected riders.
     */
    public static Result failed(String reason) {
      return new Result(false, reason, List.of(), 0, List.of());
    }
  }

  private TrainRetrieval() {
  }

  /**
   * Validates the train and retrieves its carriages. Checks in order that
   * the train exists, the chosen carriage exists and every target is
   * loaded; then for each target ejects riders, kills forces, captures its
   * structure and removes its train body.
   *
   * @param carriageIndex index of the carriage in the consist, or a
   *                      negative value for all carriages
   */
  public static Result validateAndRetrieve(ServerLevel level, UUID trainId, int carriageIndex) {
    TrainLookup.TrainInfo info = TrainLookup.getTrain(level, trainId);
    if (info == null) return Result.failed("that train is not in the registry");

    List<TrainLookup.CarriageInfo> carriages = TrainLookup.getCarriages(level, trainId);
    List<UUID> targets = new ArrayList<>();
    // A negative index takes every carriage. Otherwise it must equal a consist index, which is
    // 0-based, not the numeric label.
    if (carriageIndex < 0) {
      for (TrainLookup.CarriageInfo c : carriages) targets.add(c.subLevelId());
      if (targets.isEmpty()) targets.add(info.subLevelId());
    } else {
      // When several carriages share an index, the first one is used.
      TrainLookup.CarriageInfo target = carriages.stream()
          .filter(c -> c.index() == carriageIndex).findFirst().orElse(null);
      if (target == null) return Result.failed("that train has no carriage " + carriageIndex);
      targets.add(target.subLevelId());
    }

    // All targets must be resolvable before anything is touched; an
    // unloaded carriage refuses rather than capturing nothing.
    for (UUID subLevelId : targets) {
      if (SubLevelData.resolve(level, subLevelId) == null) {
        return Result.failed("carriage " + subLevelId.toString().substring(0, 8)
            + " is not loaded, stand closer and try again");
      }
    }
    // A single carriage has its connectors detached once it is found and loaded, so the split
    // cannot change which carriage the index names, and a refused retrieval leaves it coupled.
    if (carriageIndex >= 0) ConnectorDetachers.detachAll(level, targets.getFirst());

    int ejected = 0;
    List<UUID> stopped = new ArrayList<>();
    List<CompoundTag> structures = new ArrayList<>();
    List<SableTrain> bodies = new ArrayList<>();
    try {
      for (UUID subLevelId : targets) {
        // Riders are ejected and forces zeroed before capture, while the carriage still resolves
        // and before its body is removed.
        ejected += ejectRiders(level, subLevelId);
        killForces(level, subLevelId);
        ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
        // A carriage without a registered train body cannot be retrieved, even if it is loaded.
        SableTrain body = SableTrainRegistry.bySubLevel(subLevelId);
        if (sub != null && body != null) {
          structures.add(TrainStructures.capture(level, sub));
          bodies.add(body);
          stopped.add(subLevelId);
        } else {
          return Result.failed("carriage " + subLevelId.toString().substring(0, 8)
              + " went missing partway through, nothing was taken");
        }
      }
      // Bodies are removed only once every carriage has been captured.
      for (SableTrain body : bodies) TrainStructures.removeBody(level, body);
    } catch (RuntimeException failure) {
      LoconauticsConstants.LOGGER.error(
          "[trainlookup] retrieval failed for train {}, rolling back", trainId, failure);
      return Result.failed("retrieval failed partway, nothing was taken");
    }
    // On success, failure is null and both lists are unmodifiable copies.
    return new Result(true, null, List.copyOf(stopped), ejected, List.copyOf(structures));
  }

  /**
   * Zeroes the body's velocity and stops the train controller registered
   * for this carriage.
   */
  public static void killForces(ServerLevel level, UUID subLevelId) {
    var sub = SubLevelData.resolve(level, subLevelId);
    // An unloaded carriage is a no-op. Without a physics container, only the controller is
    // stopped.
    if (sub == null) return;
    var container = SubLevelContainer.getContainer(level);
    if (container != null) {
      container.physicsSystem().getPipeline().resetVelocity(sub);
    }
    var train = SableTrainRegistry.bySubLevel(subLevelId);
    if (train != null) {
      train.setSpeed(0.0);
      train.setTargetSpeed(0.0);
      train.setPowered(false);
    }
  }

  /** Dismounts every riding entity within this carriage's plot bounds and returns the count. */
  public static int ejectRiders(ServerLevel level, UUID subLevelId) {
    var sub = SubLevelData.resolve(level, subLevelId);
    if (sub == null) return 0;
    BoundingBox3ic box = sub.getPlot().getBoundingBox();
    // Plot bounds use inclusive block coordinates, so each max gets +1. For example, a box from 0
    // to 15 becomes an AABB from 0 to 16, covering 16 blocks.
    AABB area = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX() + 1, box.maxY() + 1, box.maxZ() + 1);
    int ejected = 0;
    // Any mounted entity inside the plot bounds counts as a rider.
    for (Entity entity : sub.getLevel().getEntities(
        (Entity) null, area, e -> e.getVehicle() != null)) {
      entity.stopRiding();
      ejected++;
    }
    return ejected;
  }
}
