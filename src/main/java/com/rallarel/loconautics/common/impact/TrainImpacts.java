package com.rallarel.loconautics.common.impact;

import com.rallarel.loconautics.common.advancement.TrainAdvancements;
import com.rallarel.loconautics.common.sable.SubLevelData;
import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.trainphysics.DerailReason;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.TrainConsist;
import com.rallarel.loconautics.trainphysics.drive.ConsistPower;
import com.rallarel.loconautics.trainphysics.drive.TrainPropulsion;
import com.rallarel.loconautics.trainphysics.rail.RailCarriage;
import com.rallarel.loconautics.trainphysics.state.CreateTrainShadow;
import com.rallarel.loconautics.trainphysics.wheels.GhostWheelBodies;
import com.simibubi.create.Create;
import com.simibubi.create.content.contraptions.Contraption;
import com.simibubi.create.content.contraptions.ContraptionWorld;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.Train;
import com.simibubi.create.content.trains.entity.TravellingPoint;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.physics.config.block_properties.PhysicsBlockPropertyHelper;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * What a collision does.
 *
 * <p>Meeting another train is a collision: the bodies meet, momentum is shared
 * by mass, and when the speed change reaches the configured derail speed the
 * train is thrown off the rails.
 *
 * <p>For a Sable train the involved mass is the whole rake: the consist mass
 * plus the wheel bodies of every car coupled to the struck one.
 *
 * <p>For a Create train the involved mass is the block mass of its contraptions,
 * and the velocity it loses is taken out of that train's speed.
 */
public final class TrainImpacts {

    /** Slower than this along the rails, a contact is a touch, not a hit. */
    private static final double MIN_TRAVEL = 0.05;

    /** Search radius for a Create train near a cart. */
    private static final double NEAR = 40.0;

    private TrainImpacts() {
    }

    /**
     * Momentum shared between two bodies meeting along the line between them.
     *
     * @return how much speed the body of mass {@code selfMass} changes by, b/s
     */
    public static double speedChange(double closing, double selfMass, double otherMass) {
        // Two near-massless bodies split the closing speed evenly instead of dividing by almost
        // zero.
        final double sum = selfMass + otherMass;
        if (sum <= 1.0e-9) {
            return closing * 0.5;
        }
        // The lighter body changes more: closing 10 b/s, self 1000, other 3000 gives 7.5 b/s. The
        // other body's change is the remaining 2.5 b/s.
        return closing * otherMass / sum;
    }

    /** Whether a speed change is enough to throw a train off the rails. */
    public static boolean derails(double speedChange) {
        // Inclusive: a change exactly equal to the configured speed derails.
        return speedChange >= LoconauticsConfig.DERAIL_COLLISION_SPEED.get();
    }

    /** Whether two cars meeting at {@code closing} b/s derail: the lighter rake takes the larger change. */
    public static boolean derailingHit(double closing, SableTrain a, ServerSubLevel subA, SableTrain b, ServerSubLevel subB) {
        double massA = rakeMass(a, subA), massB = rakeMass(b, subB);
        return derails(speedChange(closing, Math.min(massA, massB), Math.max(massA, massB)));
    }

    /**
     * Missing, invalid or non-positive mass counts as 1.0, so every body adds a positive mass.
     */
    public static double bodyMass(ServerSubLevel sub) {
        final MassData md = sub.getMassTracker();
        return md != null && !md.isInvalid() && md.getMass() > 0.0 ? md.getMass() : 1.0;
    }

    /**
     * The mass a collision with {@code train} actually moves.
     *
     * <p>The consist mass (or the body's own mass when that is unknown), plus every
     * wheel body of the cars coupled to it.
     */
    public static double rakeMass(SableTrain train, ServerSubLevel sub) {
        // A consist mass of 0 or less means unknown, and the body's own mass stands in.
        double mass = ConsistPower.consistMass(train, 0.0);
        if (mass <= 0.0) {
            mass = bodyMass(sub);
        }
        final ServerLevel level = sub.getLevel();
        // Wheel bodies of every car in the connected group are added; removed or unresolved ones
        // add nothing.
        for (UUID car : TrainConsist.connectedSubLevels(level, sub.getUniqueId())) {
            for (UUID plateId : GhostWheelBodies.wheelBodiesOf(car)) {
                final ServerSubLevel plate = SubLevelData.resolve(level, plateId);
                if (plate != null && !plate.isRemoved()) {
                    mass += bodyMass(plate);
                }
            }
        }
        return mass;
    }

    /**
     * Take the train off the rails and throw it. Monorails are never thrown off.
     */
    public static void throwOff(SableTrain train, ServerSubLevel sub, Vector3d worldDeltaVelocity) {
        // Monorails return before the derail flag and before any push, so they get no velocity
        // change from this call.
        if (TrainPropulsion.isMonorail(train)) {
            return;
        }
        train.setDerailed(true, DerailReason.COLLISION);
        TrainAdvancements.crashed(sub, train);
        TrainKnockback.applyKnockbackNow(train, worldDeltaVelocity);
    }

    /**
     * A Create train meeting a Sable train.
     *
     * <p>{@code axis} is the world direction along the two trains, pointing INTO
     * the Sable train. Only motion along it takes part in the impact.
     */
    public static void createMeetsCart(ServerLevel level, Train create, SableTrain cart,
                                       Vec3 axis, Vec3 at) {
        ServerSubLevel sub = cart.car() == null ? null : SubLevelData.resolve(level, cart.car().subLevelId());
        Vec3 createForward = forwardOf(create);
        if (sub == null || createForward == null) {
            return;
        }

        // Settle each meeting only once per tick.
        long now = level.getGameTime();
        // Entries from earlier ticks are pruned first, so the map only ever holds meetings from
        // the current tick.
        MET.values().removeIf(tick -> tick < now);
        // put returns the earlier tick when this pair was already settled this tick, so a second
        // contact in the same tick is ignored.
        if (MET.put(new Meeting(create.id, cart.id()), now) != null) {
            return;
        }

        // Only the part of the Create train's motion along the axis counts.
        double axisDot = createForward.dot(axis);
        // Create speed is in blocks per tick, and times 20 gives b/s. A train heading against the
        // axis gives a negative value.
        double createAlong = create.speed * 20.0 * axisDot;

        Vector3d velocity = SubLevelData.linearVelocity(sub);
        double cartAlong = velocity == null ? 0.0
                : velocity.x * axis.x + velocity.y * axis.y + velocity.z * axis.z;

        // Positive only while the Create train gains on the cart along the axis. Equal or
        // separating speeds are no impact.
        double closing = createAlong - cartAlong;
        if (closing <= 0.0) {
            return;
        }

        double cartMass = rakeMass(cart, sub);
        double createMass = createTrainMass(create);
        boolean borrowed = createMass <= 0.0;
        if (borrowed) {
            // No mass known for the Create train; treat it as heavy as the cart.
            createMass = cartMass;
        }

        double cartChange = speedChange(closing, cartMass, createMass);
        // The two changes add up to the closing speed, so both bodies leave with the same speed
        // along the axis.
        double createChange = closing - cartChange;

        boolean cartOff = derails(cartChange);
        boolean createOff = derails(createChange);

        // The axis points into the cart, so a positive change pushes the cart away from the Create
        // train.
        Vector3d cartDeltaV = new Vector3d(axis.x, axis.y, axis.z).mul(cartChange);
        if (cartOff) {
            throwOff(cart, sub, cartDeltaV);
        } else {
            // A soft hit still moves the body.
            TrainKnockback.applyKnockbackNow(cart, cartDeltaV);
        }

        if (createOff) {
            create.crash();
        } else {
            // Turns the reduced along-axis speed back into b/t along the train's own heading. For
            // example, createAlong 8, createChange 3 and axisDot 1 give 0.25 b/t. Below 0.5
            // alignment the division would blow up, so the train is stopped instead.
            create.speed = Math.abs(axisDot) > 0.5
                    ? (createAlong - createChange) / 20.0 / axisDot
                    : 0.0;
        }

        // Closing speed in b/t. Only a derailing hit above 0.2 b/t (4 b/s) explodes, with power 3
        // per b/t capped at 5, so 1.0 b/t gives power 3.
        double perTick = closing / 20.0;
        if ((cartOff || createOff) && perTick > 0.2) {
            level.explode(null, at.x, at.y, at.z, (float) Math.min(3.0 * perTick, 5.0),
                    Level.ExplosionInteraction.NONE);
        }
    }

    /**
     * A Sable car running along the rails into a Create train.
     *
     * <p>The car's chord is swept through its Create shadow in the direction of
     * travel; a hit on a real Create train is settled by
     * {@link #createMeetsCart}.
     */
    public static void cartIntoCreate(SableTrain cart, ServerSubLevel sub) {
        ServerLevel level = cart.level();
        nearestCreateTrain(SubLevelData.position(sub));
        if (cart.isDerailed() || cart.car() == null) {
            return;
        }
        RailCarriage rail = cart.car().carriage();
        Train shadow = CreateTrainShadow.of(cart.id());
        if (rail == null || shadow == null || rail.graph() == null || rail.leading() == null
                || rail.trailing() == null) {
            return;
        }

        Vec3 lead = rail.leading().getPosition(rail.graph());
        Vec3 trail = rail.trailing().getPosition(rail.graph());
        Vec3 chord = lead.subtract(trail);
        Vector3d velocity = SubLevelData.linearVelocity(sub);
        // A chord shorter than about 0.001 blocks gives no usable direction.
        if (velocity == null || chord.lengthSqr() < 1.0e-6) {
            return;
        }

        Vec3 dir = chord.normalize();
        double along = velocity.x * dir.x + velocity.y * dir.y + velocity.z * dir.z;
        // The sign of along says whether the car runs leading end first or trailing end first.
        if (Math.abs(along) < MIN_TRAVEL) {
            return;
        }

        // The sweep starts at the end facing the direction of travel and runs back along the car.
        // end minus start then points from the train ahead into the cart, as createMeetsCart
        // expects of its axis.
        Vec3 start = along > 0.0 ? lead : trail;
        Vec3 end = along > 0.0 ? trail : lead;
        Pair<Train, Vec3> hit = shadow.findCollidingTrain(level, start, end, level.dimension());
        // A hit on any shadow train is ignored; only real Create trains collide here.
        if (hit == null || CreateTrainShadow.isShadow(hit.getFirst())) {
            return;
        }
        createMeetsCart(level, hit.getFirst(), cart, end.subtract(start).normalize(), hit.getSecond());
    }

    /** Nearest Create train to the point within {@link #NEAR}, or null. */
    private static Train nearestCreateTrain(Vector3d at) {
        Vec3 from = new Vec3(at.x, at.y, at.z);
        Train best = null;
        // Starting the best distance at NEAR means a train 40 blocks or farther away is never
        // returned.
        double bestDist = NEAR;
        for (Train train : Create.RAILWAYS.trains.values()) {
            if (CreateTrainShadow.isShadow(train)) {
                continue;
            }
            double d = distanceTo(train, from);
            if (d < bestDist) {
                bestDist = d;
                best = train;
            }
        }
        return best;
    }

    private static double distanceTo(Train train, Vec3 at) {
        double best = Double.MAX_VALUE;
        // A train off the graph, or one whose carriages have no edges, reports MAX_VALUE, so it
        // never wins the search.
        if (train.graph == null) {
            return best;
        }
        for (Carriage carriage : train.carriages) {
            TravellingPoint leading = carriage.getLeadingPoint();
            TravellingPoint trailing = carriage.getTrailingPoint();
            if (leading.edge == null || trailing.edge == null) {
                continue;
            }
            best = Math.min(best, Math.min(
                    leading.getPosition(train.graph).distanceTo(at),
                    trailing.getPosition(train.graph).distanceTo(at)));
        }
        return best;
    }

    /**
     * Block mass of a train's contraptions, cached per train.
     *
     * <p>Returns 0 without caching when any carriage has no loaded contraption.
     */
    private static final Map<Train, Double> CREATE_MASS = new WeakHashMap<>();

    /**
     * Weak keys let a train that is no longer referenced drop out. Once stored, a train's mass is
     * reused for as long as its entry stays in the map.
     */
    private static double createTrainMass(Train train) {
        final Double cached = CREATE_MASS.get(train);
        if (cached != null) {
            return cached;
        }
        double mass = 0.0;
        for (Carriage carriage : train.carriages) {
            final CarriageContraptionEntity entity = carriage.anyAvailableEntity();
            final Contraption contraption = entity == null ? null : entity.getContraption();
            if (contraption == null) {
                // One carriage without a contraption makes the whole mass unknown. Returning
                // before the put leaves nothing cached, so a later call computes it again.
                return 0.0;
            }
            final ContraptionWorld world = contraption.getContraptionWorld();
            for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> block : contraption.getBlocks().entrySet()) {
                mass += PhysicsBlockPropertyHelper.getMass(world, block.getKey(), block.getValue().state());
            }
        }
        CREATE_MASS.put(train, mass);
        return mass;
    }

    private static Vec3 forwardOf(Train train) {
        if (train.graph == null || train.carriages.isEmpty()) {
            return null;
        }
        // The heading is taken from the first carriage only: its leading point minus its trailing
        // point.
        TravellingPoint leading = train.carriages.get(0).getLeadingPoint();
        TravellingPoint trailing = train.carriages.get(0).getTrailingPoint();
        if (leading.edge == null || trailing.edge == null) {
            return null;
        }
        Vec3 chord = leading.getPosition(train.graph).subtract(trailing.getPosition(train.graph));
        return chord.lengthSqr() < 1.0e-6 ? null : chord.normalize();
    }

    /** Meetings already settled, with the tick they were settled on. */
    private static final Map<Meeting, Long> MET = new HashMap<>();

    /**
     * Keyed by both ids, so one Create train can settle meetings with several carts in the same
     * tick.
     */
    private record Meeting(UUID create, UUID cart) {
    }
}
