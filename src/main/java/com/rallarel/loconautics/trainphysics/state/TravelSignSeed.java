package com.rallarel.loconautics.trainphysics.state;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.drive.TrainRailAdvance;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.spawn.SableTrainSpawner;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Seeds the rail travel sign from the body's current facing when cart state is forgotten,
 * except on hand-over, ghosting, removal and derailing.
 */
public final class TravelSignSeed implements CartStateStore {

    @Override
    public void forget(SableTrain train, UUID subId, CartEvent event) {
        // For these four events the travel sign is left as it is. Every other event reseeds it.
        if (event == CartEvent.HANDED_OVER || event == CartEvent.GHOSTED
            || event == CartEvent.REMOVED || event == CartEvent.DERAILED) return;
        RailCarriage carriage = train.car().carriage();
        ServerSubLevel sub = SubLevelData.resolve(train.level(), subId);
        // Without a carriage or a resolvable sublevel, nothing is seeded, bogeys included.
        if (carriage == null || sub == null) return;
        // The body's current facing, applied to the carriage and every bogey.
        Vec3 facing = SableTrainSpawner.currentFacing(sub, train.car());
        seed(carriage, facing);
        // Every bogey gets the same facing as the carriage.
        for (SableTrain.Bogey bogey : train.car().bogeys()) seed(bogey.rail(), facing);
    }

    /** Holds no state, so there is nothing to reap. */
    @Override
    public void retain(Set<UUID> liveTrains, Set<UUID> liveSubs) {}

    /** Seeding is write-once; there is nothing to read back. */
    @Override
    public String describe(UUID trainId, UUID subId) { return ""; }

    private static void seed(RailCarriage rail, Vec3 facing) {
        // Rails that are null or have no center are skipped.
        if (rail != null && rail.center() != null) TrainRailAdvance.seedTravelSign(rail, facing);
    }
}
