/*
 * Works out, for each render frame, how a bogey block inside a Sable sub-level is drawn: as a
 * translation, a rotation in the car's frame, and an offset applied after that rotation. of()
 * first reads the block's axis. When the block entity sits in a client sub-level, it takes the
 * counter and sway offsets from BogeyYawVisual and the rail chord from BogeyRailPoints. With a
 * chord, it builds the rail's world orientation, flips it for a bogey facing backwards, and
 * divides out the car's render orientation so the result is relative to the car. Without a chord,
 * it falls back to the wheel swing laid over the block axis.
 */
package com.rallarel.loconautics.trainphysics.visual;

import com.simibubi.create.content.trains.bogey.AbstractBogeyBlock;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Where a train bogey is drawn for one frame, in its car's plot: offset by the body counter the
 * server stored, turned onto its rail chord, then shifted by its rail offset. A bogey without a
 * rail keeps its block's axis, swung by its wheel rig when it has one.
 */
@OnlyIn(Dist.CLIENT)
public final class BogeyRenderFrame {

    /**
     * {@code bodyCounter} is applied first, then {@code local} (the model's rotation in the car's
     * frame, its along-track axis being +Z), then {@code sway} in the rotated frame.
     */
    public record Frame(Vector3f bodyCounter, Quaternionf local, Vector3f sway) {
    }

    private BogeyRenderFrame() {
    }

    /**
     * Each helper gets a freshly made vector or quaternion as its destination. partialTick matters
     * only on the rail path, where it picks the car's render pose; the two early returns ignore
     * it.
     */
    public static Frame of(AbstractBogeyBlockEntity be, @Nullable ClientSubLevel sub, float partialTick) {
        Quaternionf axis = axisRotation(be.getBlockState());
        // Outside a sub-level the bogey stands as Create places it.
        if (sub == null) return new Frame(new Vector3f(), axis, new Vector3f());
        Vector3f counter = BogeyYawVisual.getBodyCounter(be, new Vector3f());
        Vector3f sway = BogeyYawVisual.getRailLocalOffset(be, new Vector3f());
        BogeyRailPoints.Chord chord = BogeyRailPoints.chordAt(be, sub);
        // A missing chord and a chord without a forward direction both take this fallback.
        // swing.mul(axis) applies the axis turn first and then the swing; a null swing leaves the
        // plain block axis.
        if (chord == null || chord.forward() == null) {
            Quaternionf swing = BogeyYawVisual.getWheelSwing(be, new Quaternionf());
            return new Frame(counter, swing != null ? swing.mul(axis) : axis, sway);
        }
        Quaternionf world = BogeyRailPoints.worldFrame(chord, new Quaternionf());
        // A bogey set the other way round on its car turns to the near end of the rail, not
        // half a turn.
        if (facesBackwards(be, sub, chord)) world.rotateY((float) Math.PI);
        // The car's orientation is narrowed to float and conjugated, which inverts a unit
        // quaternion, so body⁻¹·world gives the rail frame seen from the car. For example, a car
        // yawed 30° on a rail yawed 40° leaves a local yaw of 10°.
        Quaterniondc body = sub.renderPose(partialTick).orientation();
        Quaternionf local = new Quaternionf((float) body.x(), (float) body.y(), (float) body.z(), (float) body.w())
                .conjugate().mul(world);
        // Normalizing removes the drift left by the float narrowing and the multiplication.
        return new Frame(counter, local.normalize(), sway);
    }

    /**
     * Whether the bogey's along-track axis, as its car carries it, points against its rail's
     * direction of travel. False when the bogey has no car or no rail.
     */
    public static boolean facesBackwards(AbstractBogeyBlockEntity be) {
        // This overload finds the containing client sub-level itself, so callers need only the
        // block entity.
        ClientSubLevel sub = Sable.HELPER.getContainingClient(be);
        if (sub == null) return false;
        BogeyRailPoints.Chord chord = BogeyRailPoints.chordAt(be, sub);
        return chord != null && facesBackwards(be, sub, chord);
    }

    private static boolean facesBackwards(AbstractBogeyBlockEntity be, ClientSubLevel sub, BogeyRailPoints.Chord chord) {
        Vec3 forward = chord.forward();
        if (forward == null) return false;
        BlockState state = be.getBlockState();
        // An X-axis block runs along local +X; any other axis, and a state without AXIS, runs
        // along +Z.
        boolean alongX = state.hasProperty(AbstractBogeyBlock.AXIS)
                && state.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X;
        Vector3d along = alongX ? new Vector3d(1, 0, 0) : new Vector3d(0, 0, 1);
        // The axis is carried into world space by the car's render pose with no partial tick,
        // unlike the pose used in of().
        sub.renderPose().transformNormal(along);
        // A negative dot product means the two directions are more than 90° apart. A perpendicular
        // result, exactly 0, counts as facing forwards.
        return along.x * forward.x + along.y * forward.y + along.z * forward.z < 0;
    }

    /** Create's own turn for the block's axis: X-axis bogeys a quarter turn about Y. */
    private static Quaternionf axisRotation(BlockState state) {
        Quaternionf q = new Quaternionf();
        // Z-axis bogeys and blocks without the AXIS property keep the identity rotation.
        if (state.hasProperty(AbstractBogeyBlock.AXIS) && state.getValue(AbstractBogeyBlock.AXIS) == Direction.Axis.X) {
            q.rotateY((float) Math.toRadians(90));
        }
        return q;
    }
}
