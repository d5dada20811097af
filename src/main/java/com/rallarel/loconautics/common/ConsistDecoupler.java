package com.rallarel.loconautics.common;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.SableTrainDriver;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Splitting a consist behind a given car. The consist is read fresh each time
 * rather than kept as a record.
 */
public final class ConsistDecoupler {

    private ConsistDecoupler() {
    }

    /**
     * Undo the coupling behind the {@code afterCar}-th car from the nose of the
     * train's consist, true when a connector let go. False when no cut can be
     * resolved or no family split the pair.
     */
    public static boolean split(ServerLevel level, UUID trainId, int afterCar) {
        Cut cut = cutOf(level, trainId, afterCar);
        if (cut == null) {
            // Looked up again only to explain the failure in the log.
            SableTrain loco = SableTrainRegistry.get(trainId);
            LoconauticsConstants.LOGGER.info(
                    "[maneuver] split train {} after car {} found no cut, chain {} nose {}",
                    trainId, afterCar,
                    loco == null ? "no loco" : TrainConsist.orderedChain(
                            level, loco.car().subLevelId()).size(),
                    loco == null || SableTrainDriver.axleNose(loco) == null ? "none" : "ok");
            return false;
        }
        // The kept end goes as subA and the first loose car as subB.
        boolean split = ConnectorDetachers.decoupleBetween(level, cut.keptEnd, cut.firstOut);
        LoconauticsConstants.LOGGER.info(
                "[maneuver] split train {} after car {} between {} and {} result={}",
                trainId, afterCar, cut.keptEnd, cut.firstOut, split);
        return split;
    }

    /**
     * The trains that lie beyond the {@code afterCar}-th car from the nose of the
     * train's consist, on the same cut {@link #split} takes. Empty when no such cut
     * can be resolved.
     */
    public static Set<UUID> carsBeyond(ServerLevel level, UUID trainId, int afterCar) {
        Set<UUID> beyond = new HashSet<>();
        Cut cut = cutOf(level, trainId, afterCar);
        if (cut == null) {
            return beyond;
        }
        // Walks from the first loose car away from the nose to the chain's end. With size 5,
        // firstIndex 3 and step 1, that is indices 3 and 4.
        for (int i = cut.firstIndex; i >= 0 && i < cut.chain.size(); i += cut.step) {
            SableTrain car = SableTrainRegistry.bySubLevel(cut.chain.get(i));
            // Chain entries with no registered train are skipped, so the set can be smaller than
            // the number of cars cut.
            if (car != null) {
                beyond.add(car.id());
            }
        }
        return beyond;
    }

    /**
     * A resolved cut: the chain it lies on, the index step away from the nose, the index
     * of the first car past the cut, the sub level kept ahead, and the first car cut loose.
     */
    private record Cut(List<UUID> chain, int step, int firstIndex, UUID keptEnd, UUID firstOut) {
    }

    /**
     * Resolve the cut behind the afterCar-th car from the nose, null when there is no
     * train or nose, afterCar is below one, or the cut falls past the chain's ends.
     */
    private static Cut cutOf(ServerLevel level, UUID trainId, int afterCar) {
        SableTrain loco = SableTrainRegistry.get(trainId);
        Vec3 nose = loco == null ? null : SableTrainDriver.axleNose(loco);
        if (loco == null || nose == null || afterCar < 1) {
            return null;
        }
        List<UUID> chain = TrainConsist.orderedChain(level, loco.car().subLevelId());
        // The loco's own sub level must appear in its chain, or there is no cut.
        int at = chain.indexOf(loco.car().subLevelId());
        if (at < 0) {
            return null;
        }
        int step = sideBehind(level, chain, at, nose);
        // For example, at=2 and step=1: afterCar 1 keeps the loco itself (index 2) and cuts index
        // 3. afterCar 3 keeps index 4 and cuts index 5.
        int keptIndex = at + step * (afterCar - 1);
        int outIndex = keptIndex + step;
        // A zero step means the car stands alone. While outIndex is in range, keptIndex lies
        // between at and outIndex, so it is in range too.
        if (step == 0 || outIndex < 0 || outIndex >= chain.size()) {
            return null;
        }
        return new Cut(chain, step, outIndex, chain.get(keptIndex), chain.get(outIndex));
    }

    /**
     * The index step from the train's car toward the tail. With neighbours on both
     * sides, the higher neighbour counts as behind when it lies against the nose's
     * direction; with one neighbour, its side is taken. Zero when the car stands alone.
     */
    private static int sideBehind(ServerLevel level, List<UUID> chain, int at, Vec3 nose) {
        boolean hasLow = at > 0;
        boolean hasHigh = at < chain.size() - 1;
        if (hasLow && hasHigh) {
            // A projection of exactly zero, including an unresolved sub level, picks -1.
            return along(level, chain.get(at), chain.get(at + 1), nose) < 0 ? 1 : -1;
        }
        if (!hasLow && !hasHigh) {
            return 0;
        }
        // At an end of the chain the nose is not consulted; the only neighbour is behind.
        return hasHigh ? 1 : -1;
    }

    /**
     * The offset from one sub level to another projected on the nose's direction, zero
     * when either sub level cannot be resolved.
     */
    private static double along(ServerLevel level, UUID from, UUID to, Vec3 nose) {
        ServerSubLevel a = SubLevelData.resolve(level, from);
        ServerSubLevel b = SubLevelData.resolve(level, to);
        if (a == null || b == null) {
            return 0;
        }
        Vector3d delta = new Vector3d(b.logicalPose().position()).sub(a.logicalPose().position());
        // A dot product. Only its sign is used, so the nose vector need not be unit length.
        return delta.x * nose.x + delta.y * nose.y + delta.z * nose.z;
    }
}
