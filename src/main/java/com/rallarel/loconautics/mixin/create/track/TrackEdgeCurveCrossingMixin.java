/*
 * Takes over TrackEdge.getIntersection at its head only for two non-inter-dimensional turns whose
 * four endpoints share one exact height and whose curve bounds overlap; any other case returns
 * without a value and the original runs. Both curves are cut into chords 0.5 apart, each self
 * chord is tested against every cached chord of the other curve, and each hit's two parameters are
 * shifted by the start offsets of the chords that produced it.
 */
package com.rallarel.loconautics.mixin.create.track;

import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.ArrayList;
import java.util.Collection;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 같은 높이에 있는 곡선-곡선 엣지 쌍의 교차 계산. 상대 곡선의 샘플 점을 한 번만 계산해
 * 모든 세그먼트에서 재사용한다. 그 밖의 경우는 원래 getIntersection으로 넘긴다.
 */
@Mixin(value = TrackEdge.class, remap = false)
public abstract class TrackEdgeCurveCrossingMixin {

    @Inject(method = "getIntersection", at = @At("HEAD"), cancellable = true)
    private void loconautics$samplePointsOnce(TrackNode node1, TrackNode node2, TrackEdge other, TrackNode other1, TrackNode other2, CallbackInfoReturnable<Collection<double[]>> cir) {
        TrackEdge self = (TrackEdge) (Object) this;
        if (!self.isTurn() || !other.isTurn() || self.isInterDimensional() || other.isInterDimensional()) return;
        Vec3 v1 = node1.getLocation().getLocation();
        Vec3 v2 = node2.getLocation().getLocation();
        Vec3 w1 = other1.getLocation().getLocation();
        Vec3 w2 = other2.getLocation().getLocation();
        // This is an exact double comparison, so any height difference at all hands the pair back
        // to the original method.
        if (v1.y != v2.y || v1.y != w1.y || v1.y != w2.y) return;
        if (!self.getTurn().getBounds().intersects(other.getTurn().getBounds())) return;

        int otherCount = other.getTurn().getSegmentCount();
        double otherLength = other.getLength();
        // 상대 곡선의 점을 0.5 간격으로 미리 뽑아 둔다.
        Vec3[] otherPoints = new Vec3[otherCount + 1];
        otherPoints[0] = w1;
        // Sample j lies at fraction j*0.5/otherLength. With 4 segments and a length of 2.0, the
        // samples fall at 0.25, 0.5, 0.75 and 1.0.
        for (int j = 1; j <= otherCount; j++) otherPoints[j] = other.getPosition(null, j * .5 / otherLength);

        double length = self.getLength();
        Collection<double[]> intersections = new ArrayList<>();
        Vec3 seg1 = v1;
        double t = 0;
        for (int i = 0; i < self.getTurn().getSegmentCount(); i++) {
            double tOffset = t;
            // tOffset keeps this chord's starting distance for shifting results, and t moves on to
            // its end.
            t += .5;
            Vec3 seg2 = self.getPosition(null, t / length);
            for (int j = 0; j < otherCount; j++) {
                // Y is passed as the ignored axis, so the chords are crossed in the horizontal
                // plane.
                double[] intersection = VecHelper.intersectRanged(seg1, otherPoints[j], seg2, otherPoints[j + 1], Direction.Axis.Y);
                if (intersection != null) {
                    intersection[0] += tOffset;
                    intersection[1] += j * .5;
                    intersections.add(intersection);
                }
            }
            seg1 = seg2;
        }
        // When nothing crosses, an empty list is still returned and the original stays skipped.
        cir.setReturnValue(intersections);
    }
}
