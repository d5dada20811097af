package com.rallarel.loconautics.content.trainlookup;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.content.bearingaxle.BearingAxleBlockEntity;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.state.SableTrainStore;
import com.rallarel.loconautics.trainphysics.storage.ConsistAccess;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Read only snapshots of registered trains. Nothing here mutates state.
 */
public final class TrainLookup {

  /** One row of the registry, everything a display needs. */
  public record TrainInfo(UUID trainId, UUID subLevelId, @Nullable String name,
                          ResourceKey<Level> dimension, Vec3 position, boolean loaded) {

    /**
     * A null or blank stored name falls back to the full train UUID string.
     */
    public String displayName() {
      return name != null && !name.isBlank() ? name : trainId.toString();
    }

    /**
     * UUID strings are always 36 characters, so this never throws; for example "123e4567-e89b-..."
     * gives "123e4567".
     */
    public String shortId() {
      return trainId.toString().substring(0, 8);
    }

    @Nullable
    public String name() {
      return name;
    }
  }

  /** One carriage of a train, in consist order. */
  public record CarriageInfo(UUID subLevelId, int index, String label, boolean driver) {}

  private TrainLookup() {}

  /**
   * Records that read() rejects are silently left out, so the list can be shorter than the store.
   */
  public static List<TrainInfo> getAllTrains(ServerLevel level) {
    List<TrainInfo> out = new ArrayList<>();
    if (level.getServer() == null) return out;
    for (Map.Entry<UUID, CompoundTag> record : SableTrainStore.get(level.getServer()).records().entrySet()) {
      TrainInfo info = read(level, record.getKey(), record.getValue());
      if (info != null) out.add(info);
    }
    return out;
  }

  public static @Nullable TrainInfo getTrain(ServerLevel level, UUID trainId) {
    if (level.getServer() == null || trainId == null) return null;
    CompoundTag record = SableTrainStore.get(level.getServer()).records().get(trainId);
    return record == null ? null : read(level, trainId, record);
  }

  /**
   * Returns null when the record has no "SubLevel" UUID under "Car" or its "Dimension" does not
   * parse. When the sub-level resolves in this level, its live position and non-blank name
   * override the saved ones, and loaded is true.
   */
  private static @Nullable TrainInfo read(ServerLevel level, UUID trainId, CompoundTag r) {
    CompoundTag car = r.getCompound("Car");
    if (!car.hasUUID("SubLevel")) return null;
    UUID subLevelId = car.getUUID("SubLevel");
    ResourceLocation dim = ResourceLocation.tryParse(r.getString("Dimension"));
    if (dim == null) return null;
    ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dim);

    ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
    // A blank live sub-level name does not override the saved name.
    String name = r.contains("Name") ? r.getString("Name") : null;
    Vec3 position = readVec(r);
    if (sub != null) {
      position = SubLevelData.toVec3(SubLevelData.position(sub));
      if (sub.getName() != null && !sub.getName().isBlank()) name = sub.getName();
    }
    return new TrainInfo(trainId, subLevelId, name, dimension, position, sub != null);
  }

  private static Vec3 readVec(CompoundTag r) {
    // A missing "LastPos" gives the origin. Missing components read as 0.
    if (!r.contains("LastPos")) return Vec3.ZERO;
    CompoundTag v = r.getCompound("LastPos");
    return new Vec3(v.getDouble("x"), v.getDouble("y"), v.getDouble("z"));
  }

  /**
   * The whole consist, taken from the consist list. Carriages carrying a
   * Bearing Axle are labelled as drivers, the rest are numbered in order.
   * Falls back to a single entry when the consist list is empty.
   */
  public static List<CarriageInfo> getCarriages(ServerLevel level, UUID trainId) {
    List<CarriageInfo> out = new ArrayList<>();
    TrainInfo info = getTrain(level, trainId);
    if (info == null) return out;
    List<UUID> chain = ConsistAccess.carriages(level, info.subLevelId());
    // An empty consist list still yields one carriage, so the result is empty only when the train
    // is unknown.
    if (chain.isEmpty()) chain = List.of(info.subLevelId());

    // Collect the consist slots whose carriage carries a Bearing Axle.
    List<Integer> driverSlots = new ArrayList<>();
    // Only carriages that resolve can be found to hold a Bearing Axle, so an unloaded driver is
    // numbered as a plain carriage.
    for (int i = 0; i < chain.size(); i++) {
      if (hasBearingAxle(level, chain.get(i))) driverSlots.add(i);
    }

    // Plain and driver carriages are counted separately from 1, while index stays the 0-based
    // consist slot. For example, drivers in slots 0 and 3 of 5 give Driver1, 1, 2, Driver2, 3. A
    // single driver is just "Driver".
    int plainCounter = 0, driverCounter = 0;
    for (int i = 0; i < chain.size(); i++) {
      boolean driver = driverSlots.contains(i);
      String label;
      if (driver) {
        driverCounter++;
        label = driverSlots.size() > 1 ? "Driver" + driverCounter : "Driver";
      } else {
        plainCounter++;
        label = String.valueOf(plainCounter);
      }
      out.add(new CarriageInfo(chain.get(i), i, label, driver));
    }
    return out;
  }

  /**
   * True when this carriage is loaded and carries a Bearing Axle block.
   */
  private static boolean hasBearingAxle(ServerLevel level, UUID subLevelId) {
    ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
    return sub != null && SubLevelBlocks.find(sub, BearingAxleBlockEntity.class) != null;
  }

  /**
   * The first loaded driver carriage's world position, otherwise the
   * train's recorded position, or zero when the train is unknown.
   */
  public static Vec3 getDriverPosition(ServerLevel level, UUID trainId) {
    TrainInfo info = getTrain(level, trainId);
    if (info == null) return Vec3.ZERO;
    for (CarriageInfo c : getCarriages(level, trainId)) {
      if (!c.driver()) continue;
      ServerSubLevel sub = SubLevelData.resolve(level, c.subLevelId());
      if (sub != null) return SubLevelData.toVec3(SubLevelData.position(sub));
    }
    return info.position();
  }

  /**
   * The linear velocity of the train's Sable body, or zero when the train
   * is unknown or its body is not loaded.
   */
  public static Vec3 getVelocity(ServerLevel level, UUID trainId) {
    TrainInfo info = getTrain(level, trainId);
    if (info == null) return Vec3.ZERO;
    ServerSubLevel sub = SubLevelData.resolve(level, info.subLevelId());
    if (sub == null) return Vec3.ZERO;
    var v = SubLevelData.linearVelocity(sub);
    return v == null ? Vec3.ZERO : SubLevelData.toVec3(v);
  }

  /** True when the train is actually moving (not merely powered). */
  public static boolean isMoving(ServerLevel level, UUID trainId) {
    // Check the controller speed first, then fall back to the body's velocity.
    var st = SableTrainRegistry.get(trainId);
    // Controller speed above 1e-4 counts as moving. Otherwise a squared body velocity above 1e-6,
    // i.e. speed above 0.001, does.
    if (st != null && Math.abs(st.speed()) > 1.0E-4) return true;
    return getVelocity(level, trainId).lengthSqr() > 1.0e-6;
  }

  /** How many players are aboard the train. */
  public static int getRiderCount(ServerLevel level, UUID trainId) {
    TrainInfo info = getTrain(level, trainId);
    return info == null ? 0 : ConsistAccess.countPlayersAboard(level, info.subLevelId(), -1);
  }

  /** Whether every carriage is currently loaded into the level. */
  public static boolean isFullyLoaded(ServerLevel level, UUID trainId) {
    List<CarriageInfo> carriages = getCarriages(level, trainId);
    // Empty only when the train is unknown, which reports as not loaded.
    if (carriages.isEmpty()) return false;
    for (CarriageInfo c : carriages) {
      if (SubLevelData.resolve(level, c.subLevelId()) == null) return false;
    }
    return true;
  }

  /**
   * True when the train has left the rails. Reads the registered train
   * when there is one, otherwise the saved record flag.
   */
  public static boolean isDerailed(ServerLevel level, UUID trainId) {
    SableTrain body = SableTrainRegistry.get(trainId);
    // A registered train takes precedence over the saved "Derailed" flag. An unknown train reads
    // as not derailed.
    if (body != null) return body.isDerailed();
    if (level.getServer() == null) return false;
    CompoundTag record = SableTrainStore.get(level.getServer()).records().get(trainId);
    return record != null && record.getBoolean("Derailed");
  }
}
