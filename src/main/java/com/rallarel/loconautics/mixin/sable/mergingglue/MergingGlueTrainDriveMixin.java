package com.rallarel.loconautics.mixin.sable.mergingglue;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.drive.WeldedBodies;
import com.rallarel.loconautics.trainphysics.spawn.GlueHost;
import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.rallarel.loconautics.trainphysics.sublevel.SubLevelContacts;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintConfiguration;
import dev.ryanhcode.sable.api.physics.constraint.FixedConstraintHandle;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.simulated_team.simulated.content.blocks.merging_glue.MergingGlueBlockEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes over the merging glue's physics tick when trains are involved.
 *
 * <p>If one side is a train body, the other piece is driven along the glue's eased path onto it and
 * given a landing impulse at the end. If both sides are registered trains, the fixed constraint is
 * rebuilt at the eased reference points each step while the heavier body is held at the velocity it
 * had when the pull started, so the pull moves the lighter one.
 *
 * <p>{@code sable$physicsTick} runs on the server for the controlling glue's sub-level.
 */
@Mixin(value = MergingGlueBlockEntity.class, remap = false)
public abstract class MergingGlueTrainDriveMixin {

    /** Ticks the glue's pull eases over. */
    @Unique
    private static final double LOCONAUTICS_PULL_TICKS = 10.0;
    @Shadow private int ageTicks;
    @Shadow private boolean hasControllingValues;
    @Shadow private boolean isController;
    @Shadow private Vector3d startPartnerPosition;
    @Shadow private Vector3d endPartnerPosition;
    @Shadow private Quaterniond startPartnerOrientation;
    @Shadow private Quaterniond endPartnerOrientation;
    @Shadow private FixedConstraintHandle lastConstraintHandle;

    /** Position last set on the gliding piece; the next step's velocity is measured from it. */
    @Unique private Vector3d loconautics$lastPiecePos;
    /** Orientation last set on the gliding piece. */
    @Unique private Quaterniond loconautics$lastPieceRot;

    /** Velocity change, along the glide direction, the landing impulse gives at the pair's reduced mass. */
    @Unique
    private static final double LOCONAUTICS_LAND_SPEED = 0.5;
    /** Glides shorter than this have no usable direction. */
    @Unique
    private static final double LOCONAUTICS_MIN_GLIDE = 0.05;

    /**
     * Runs before the glue's own physics step on every physics step, not once per game tick;
     * cancelling skips the glue's own handling for that step.
     */
    @Inject(method = "sable$physicsTick", at = @At("HEAD"), cancellable = true)
    private void loconautics$easeLighterTrain(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep, CallbackInfo ci) {
        // Only the controlling glue, once its start and end reference values are set, acts here;
        // otherwise the glue's own tick runs unchanged.
        if (!isController || !hasControllingValues)
            return;
        MergingGlueBlockEntity self = (MergingGlueBlockEntity) (Object) this;
        MergingGlueBlockEntity partnerGlue = self.getPartnerGlue();
        if (partnerGlue == null || !(subLevel.getLevel() instanceof ServerLevel level))
            return;
        // The partner has to sit in a server sub-level; a partner glue in the plain world leaves
        // the step to the glue.
        ServerSubLevel partner = Sable.HELPER.getContaining(partnerGlue) instanceof ServerSubLevel partnerLevel ? partnerLevel : null;
        if (partner == null)
            return;

        // one side is a train body: drop the constraint and drive the other piece along the glue's path onto it
        ServerSubLevel train = GlueHost.trainOf(subLevel, partner);
        // The train case cancels before the registry check below, so a train glued to a plain
        // piece never reaches the constraint path.
        if (train != null) {
            ci.cancel();
            loconautics$glidePiece(level, subLevel, partner, partnerGlue, train, timeStep);
            return;
        }

        // both sides are registered trains: ease the constraint in here and hold the heavier body's
        // velocity so the pull moves only the lighter one
        if (SableTrainRegistry.bySubLevel(subLevel.getUniqueId()) == null
                || SableTrainRegistry.bySubLevel(partner.getUniqueId()) == null)
            return;

        // Cancelled only when both sides are registered trains; any other pair falls through to
        // the glue's own tick.
        ci.cancel();

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();

        // A fixed constraint is added again below at the moved reference points, so the previous
        // step's one is cleared first.
        self.removeConstraint();
        // order halves by mass rather than by which glue is the controller
        boolean partnerMoves = partner.getMassTracker().getMass() < subLevel.getMassTracker().getMass();
        // On equal masses partnerMoves is false, so the partner counts as heavy and the
        // controller's body is the one pulled.
        ServerSubLevel heavy = partnerMoves ? subLevel : partner;

        // Only set while null, so the held velocities keep the values from the first step this
        // branch runs.
        if (loconautics$heldLinear == null) {
            // the heavier body's velocity when the pull starts
            loconautics$heldLinear = pipeline.getLinearVelocity(heavy, new Vector3d());
            loconautics$heldAngular = pipeline.getAngularVelocity(heavy, new Vector3d());
        }

        // include the partial physics tick so the ease advances between game ticks
        double time = ageTicks + container.physicsSystem().getPartialPhysicsTick();
        // t runs from 0 to 1 over ten ticks and stays at 1 after; time 5 gives t 0.5.
        double t = Mth.clamp(time / LOCONAUTICS_PULL_TICKS, 0.0, 1.0);
        // Starts and ends with zero slope: t 0.25 gives about 0.104, and t 0.5 gives 0.5.
        double ease = t * t * t * (t * (t * 6 - 15) + 10); // smootherstep

        // animate the reference points and rebuild the fixed constraint at them
        Vector3d relPos = startPartnerPosition.lerp(endPartnerPosition, ease, new Vector3d());
        Quaterniond relRot = startPartnerOrientation.slerp(endPartnerOrientation, ease, new Quaterniond());
        Vector3d partnerCenter = partnerGlue.getCenter(new Vector3d());
        lastConstraintHandle = (FixedConstraintHandle) pipeline.addConstraint(subLevel, partner,
                new FixedConstraintConfiguration(relPos, partnerCenter, relRot));

        // no contacts between the two bodies while they are pulled together
        lastConstraintHandle.setContactsEnabled(false);

        // push the heavier body back to its held velocity
        Vector3d addLinear = loconautics$heldLinear.sub(pipeline.getLinearVelocity(heavy, new Vector3d()), new Vector3d());
        Vector3d addAngular = loconautics$heldAngular.sub(pipeline.getAngularVelocity(heavy, new Vector3d()), new Vector3d());
        pipeline.addLinearAndAngularVelocity(heavy, addLinear, addAngular);

        if (ageTicks != loconautics$lastTraceAge) {
            // log once per game tick; the hook runs on every physics step
            loconautics$lastTraceAge = ageTicks;
            ServerSubLevel light = partnerMoves ? partner : subLevel;
            Quaterniond heavyRot = new Quaterniond(heavy.logicalPose().orientation());
            Quaterniond lightRot = new Quaterniond(light.logicalPose().orientation());
            // angle() is the whole rotation between the two orientations, not only the part about
            // the vertical.
            double yawGapDeg = Math.toDegrees(heavyRot.difference(lightRot, new Quaterniond()).angle());
            LoconauticsConstants.LOGGER.info(
                    "[slimemerge] age={} ease={} heavy={} light={} bodyGap={} relPos={} endRel={} yawGapDeg={} endRotDeg={} heavyLin={} lightLin={} lightAng={} heldLin={} kickLin={} kickAng={}",
                    ageTicks, fmt(ease), heavy.getUniqueId(), light.getUniqueId(),
                    fmt(heavy.logicalPose().position().distance(light.logicalPose().position())),
                    fmt(relPos.length()), fmt(endPartnerPosition.length()),
                    fmt(yawGapDeg), fmt(Math.toDegrees(endPartnerOrientation.angle())),
                    fmt(pipeline.getLinearVelocity(heavy, new Vector3d()).length()),
                    fmt(pipeline.getLinearVelocity(light, new Vector3d()).length()),
                    fmt(pipeline.getAngularVelocity(light, new Vector3d()).length()),
                    fmt(loconautics$heldLinear.length()),
                    fmt(addLinear.length()), fmt(addAngular.length()));
        }
    }

    /**
     * Starts at -1 so the step at ageTicks 0 is logged.
     */
    @Unique private int loconautics$lastTraceAge = -1;
    /** Drives the piece that is not the train body along the glue's eased path, teleporting it each
     * step and giving it the velocity of that step, and lands it once the pull has finished. */
    @Unique
    private void loconautics$glidePiece(ServerLevel level, ServerSubLevel controller,
                                        ServerSubLevel partner, MergingGlueBlockEntity partnerGlue,
                                        ServerSubLevel train, double dt) {
        MergingGlueBlockEntity self = (MergingGlueBlockEntity) (Object) this;
        // The piece is placed by teleport below, so the glue's constraint is dropped every step.
        self.removeConstraint();

        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        PhysicsPipeline pipeline = container.physicsSystem().getPipeline();
        ServerSubLevel piece = train == controller ? partner : controller;

        // no contacts between the two bodies while the piece glides in
        SubLevelContacts.disable(controller, partner);

        // Same ten-tick smootherstep as the train-to-train path.
        double time = ageTicks + container.physicsSystem().getPartialPhysicsTick();
        double t = Mth.clamp(time / LOCONAUTICS_PULL_TICKS, 0.0, 1.0);
        double ease = t * t * t * (t * (t * 6 - 15) + 10);

        Vector3d relPos = startPartnerPosition.lerp(endPartnerPosition, ease, new Vector3d());
        Quaterniond relRot = startPartnerOrientation.slerp(endPartnerOrientation, ease, new Quaterniond());
        Vector3d partnerCenter = partnerGlue.getCenter(new Vector3d());

        // relPos belongs to the controller's body and partnerCenter to the partner's; place the piece so
        // the two points meet, taking each about its own body's rotation point
        Pose3d controllerPose = controller.logicalPose();
        Pose3d partnerPose = partner.logicalPose();
        Vector3d pos;
        Quaterniond rot;
        // Partner as piece: its rotation is the controller's orientation times relRot, and it is
        // shifted so partnerCenter, taken about the partner's rotation point, lands on relPos in
        // world space. Controller as piece: the inverse of relRot is used and the roles are
        // swapped.
        if (piece == partner) {
            rot = new Quaterniond(controllerPose.orientation()).mul(relRot);
            Vector3d meet = controllerPose.transformPosition(new Vector3d(relPos), new Vector3d());
            pos = meet.sub(rot.transform(new Vector3d(partnerCenter).sub(partnerPose.rotationPoint())));
        } else {
            rot = new Quaterniond(partnerPose.orientation()).mul(new Quaterniond(relRot).conjugate());
            Vector3d meet = partnerPose.transformPosition(new Vector3d(partnerCenter), new Vector3d());
            pos = meet.sub(rot.transform(new Vector3d(relPos).sub(controllerPose.rotationPoint())));
        }
        // A non-finite pose is never pushed to the body; the step is skipped and the last set pose
        // is kept.
        if (!pos.isFinite() || !rot.isFinite())
            return;

        // teleport to the pose, then add the velocity that step implies, measured from the pose last
        // set rather than the body's current one
        Pose3d piecePose = piece.logicalPose();
        // On the first step nothing has been set yet, so the body's current pose is the starting
        // point.
        Vector3d from = loconautics$lastPiecePos != null ? loconautics$lastPiecePos : new Vector3d(piecePose.position());
        Quaterniond fromRot = loconautics$lastPieceRot != null ? loconautics$lastPieceRot : new Quaterniond(piecePose.orientation());
        // A step of 0.1 over dt 0.05 gives a speed of 2.0; a dt near zero gives no velocity rather
        // than dividing by it.
        Vector3d linear = dt > 1.0e-6 ? new Vector3d(pos).sub(from).div(dt) : new Vector3d();
        Vector3d spin = WeldedBodies.angularVelocity(fromRot, rot, dt);

        // Stored before the body is moved, so the next step measures from this exact pose even if
        // the solver shifts the body.
        loconautics$lastPiecePos = new Vector3d(pos);
        loconautics$lastPieceRot = new Quaterniond(rot);
        // set the logical pose too, not only the physics body
        piecePose.position().set(pos);
        piecePose.orientation().set(rot);
        pipeline.wakeUp(piece);
        pipeline.teleport(piece, pos, rot);
        // Clears the velocity left on the body, so it ends with exactly this step's velocity.
        pipeline.resetVelocity(piece);
        pipeline.addLinearAndAngularVelocity(piece, linear, spin);

        // The flag is set before landing, so the impulse is given at most once, even if land
        // returns early.
        if (t >= 1.0 && !loconautics$landed) {
            loconautics$landed = true;
            loconautics$land(pipeline, self, partnerGlue, controller, train, piece);
        }

        if (ageTicks != loconautics$lastTraceAge) {
            loconautics$lastTraceAge = ageTicks;
            LoconauticsConstants.LOGGER.info(
                    "[gluemerge] age={} ease={} piece={} train={} pieceSpeed={} trainSpeed={}",
                    ageTicks, fmt(ease), piece.getUniqueId(), train.getUniqueId(),
                    fmt(linear.length()),
                    fmt(pipeline.getLinearVelocity(train, new Vector3d()).length()));
        }
    }

    /**
     * Set once the pull finishes; nothing shown clears it.
     */
    @Unique private boolean loconautics$landed;
    /** Gives the train a single impulse along the glide direction when the piece lands, scaled by the
     * pair's reduced mass and applied at the train's glue. */
    @Unique
    private void loconautics$land(PhysicsPipeline pipeline, MergingGlueBlockEntity self,
                                  MergingGlueBlockEntity partnerGlue, ServerSubLevel controller,
                                  ServerSubLevel train, ServerSubLevel piece) {
        RigidBodyHandle trainHandle = RigidBodyHandle.of(train);
        MassData trainMass = train.getMassTracker();
        MassData pieceMass = piece.getMassTracker();
        // Missing or invalid mass data ends landing with no impulse, and with landed already set
        // it is not tried again.
        if (trainHandle == null || trainMass == null || pieceMass == null
                || trainMass.isInvalid() || pieceMass.isInvalid())
            return;

        // only the glide's direction is used
        Vector3d glide = new Vector3d(endPartnerPosition).sub(startPartnerPosition);
        Vector3d direction;
        // A glide under 0.05 blocks long gives too short a vector to take a direction from.
        if (glide.length() < LOCONAUTICS_MIN_GLIDE) {
            // no glide to point along: land along gravity
            direction = new Vector3d(DimensionPhysicsData.getGravity(train.getLevel())).normalize();
        } else {
            // the glide is in the controller's frame; flip it when the controller is the piece
            direction = controller.logicalPose().orientation().transform(glide).normalize()
                    .mul(piece == controller ? -1 : 1);
        }
        // Normalising a zero vector, such as zero gravity, gives a non-finite direction; no
        // impulse is given then.
        if (!direction.isFinite())
            return;

        // Reduced mass: train 1000 and piece 500 give 500000 / 1500 ≈ 333.3, so the impulse is
        // about 166.7.
        double sharedMass = trainMass.getMass() * pieceMass.getMass() / (trainMass.getMass() + pieceMass.getMass());
        Vector3d impulse = direction.mul(sharedMass * LOCONAUTICS_LAND_SPEED);
        // The impulse acts at the train's own glue, whichever side is the controller.
        Vector3d contact = (train == controller ? self : partnerGlue).getCenter(new Vector3d());

        ForceTotal forces = new ForceTotal();
        forces.applyImpulseAtPoint(trainMass, contact,
                new Quaterniond(train.logicalPose().orientation()).conjugate().transform(new Vector3d(impulse)));
        pipeline.wakeUp(train);
        trainHandle.applyForcesAndReset(forces);

        LoconauticsConstants.LOGGER.info(
                "[gluemerge] landed on {} impulse={} shared mass={} contact={}",
                train.getUniqueId(), fmt(impulse.length()), fmt(sharedMass), contact);
    }

    /**
     * Null until the first train-to-train step; that step fills both.
     */
    @Unique private Vector3d loconautics$heldLinear;
    @Unique private Vector3d loconautics$heldAngular;

    @Unique
    private static String fmt(double value) {
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.3f", value);
    }
}
