/*
 * Post-processes each train map entry that Create builds. It walks the shadow train's members in
 * step with the entry's dimensions and its flat positions array, which holds six floats per car:
 * lead x, y, z, then trail x, y, z. Each member is looked up in SableTrainRegistry. A car that is
 * not both derailed and backed by a car record gets Create's points lifted through RailSeams. A
 * derailed car gets its positions and dimension from its Sable sub-level or its last known
 * position.
 */
package com.rallarel.loconautics.mixin.create.train;

import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.compat.trainmap.TrainMapSync;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Corrects train map positions. A derailed Sable car is placed at its hitch
 * endpoints within its sub-level, or at its last known position when the
 * sub-level cannot be resolved. Every other car keeps Create's positions,
 * converted to world space through {@link RailSeams}.
 */
@Mixin(value = TrainMapSync.class, remap = false)
public abstract class TrainMapDerailedPositionMixin {
    @Inject(method = "createEntry", at = @At("RETURN"))
    private static void loconautics$followDerailedSubLevel(MinecraftServer server, Train shadow,
            CallbackInfoReturnable<TrainMapSync.TrainMapSyncEntry> cir) {
        // The entry is read after Create has built it, and it is modified in place.
        TrainMapSync.TrainMapSyncEntry entry = cir.getReturnValue();
        // With no entry or no positions array there is nothing to correct.
        if (entry == null || entry.positions == null)
            return;

        // Members are matched to dimension slots and position slots by the same index i.
        List<CreateTrainShadow.Member> members = CreateTrainShadow.membersOf(shadow);
        // The loop stops at the shortest of members, dimensions and positions/6. For example, with
        // 3 members, 3 dimensions and 12 floats, only i = 0 and 1 run, because (2+1)*6 = 18 is
        // greater than 12.
        for (int i = 0; i < members.size() && i < entry.dimensions.size() && (i + 1) * 6 <= entry.positions.length;
                i++) {
            CreateTrainShadow.Member member = members.get(i);
            SableTrain st = SableTrainRegistry.get(member.cart());
            // No registry entry, a car still on the rails, or a missing car record all take the
            // hosted path instead.
            if (st == null || !st.isDerailed() || st.car() == null) {
                loconautics$liftHosted(shadow, entry, i);
                continue;
            }
            ServerSubLevel sub = SubLevelData.resolve(st.level(), st.car().subLevelId());
            // An unresolvable sub-level falls back to the last known position; if that is also
            // null, the slot keeps Create's values.
            if (sub == null) {
                Vector3dc lk = st.lastKnownPos();
                if (lk != null) {
                    // Both lead and trail receive the same copied point, so the car is mapped as a
                    // single spot.
                    Vector3d p = new Vector3d(lk);
                    loconautics$write(entry.positions, i * 6, p);
                    loconautics$write(entry.positions, i * 6 + 3, p);
                    entry.dimensions.set(i, st.level().dimension());
                }
                continue;
            }
            // Hitch endpoints in the cart's sub-level; a missing endpoint falls
            // back to the sub-level's own position.
            Vector3dc localLead = st.car().localLead();
            // The trailing endpoint follows the same null fallback as the leading one.
            Vector3dc localTrail = st.car().localTrail();
            Vector3d lead = localLead == null ? SubLevelData.position(sub) : SubLevelData.worldOf(sub, localLead);
            Vector3d trail = localTrail == null ? SubLevelData.position(sub) : SubLevelData.worldOf(sub, localTrail);
            // For a reversed member the trail endpoint goes into the first triple and the lead
            // into the second, so the slots keep the member's orientation.
            loconautics$write(entry.positions, i * 6, member.reversed() ? trail : lead);
            loconautics$write(entry.positions, i * 6 + 3, member.reversed() ? lead : trail);
            // The dimension slot is set to the car's own level, so it matches the written
            // coordinates.
            entry.dimensions.set(i, st.level().dimension());
        }
    }

    /** Converts Create's leading and trailing positions for a carriage to world space. */
    @Unique
    private static void loconautics$liftHosted(Train shadow, TrainMapSync.TrainMapSyncEntry entry, int i) {
        // Without a graph, when i is past the carriage list, or with a null dimension slot,
        // Create's positions are left as they are.
        if (shadow.graph == null || i >= shadow.carriages.size() || entry.dimensions.get(i) == null)
            return;
        Carriage carriage = shadow.carriages.get(i);
        // Carriage i is assumed to line up with member i, as in the calling loop.
        loconautics$lift(entry.positions, i * 6, carriage.getLeadingPoint());
        loconautics$lift(entry.positions, i * 6 + 3, carriage.getTrailingPoint());
    }

    @Unique
    private static void loconautics$lift(Float[] positions, int off, TravellingPoint p) {
        // A point with no edge or no first node has no reference for the conversion, so its triple
        // is left unchanged.
        if (p == null || p.edge == null || p.edge.node1 == null)
            return;
        // The current float triple is converted using the first node's location as the reference,
        // and the result overwrites the same slot.
        var world = RailSeams.worldPointOf(p.edge.node1.getLocation(),
                new Vec3(positions[off], positions[off + 1], positions[off + 2]));
        // The world coordinates are narrowed back to float to fit the array.
        positions[off] = (float) world.x;
        positions[off + 1] = (float) world.y;
        positions[off + 2] = (float) world.z;
    }

    @Unique
    private static void loconautics$write(Float[] positions, int off, Vector3d p) {
        // Overwrites the three floats starting at off; the caller passes i*6 for the lead point
        // and i*6+3 for the trail point.
        positions[off] = (float) p.x;
        positions[off + 1] = (float) p.y;
        positions[off + 2] = (float) p.z;
    }
}
