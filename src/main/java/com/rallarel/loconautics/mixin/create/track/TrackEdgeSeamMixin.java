package com.rallarel.loconautics.mixin.create.track;

import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;

import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 이음새 엣지 처리. RailSeams가 이음새로 판정한 엣지는 역관(inter-dimensional)으로 보고하고,
 * 길이와 위치를 RailSeams가 계산한다. Create 기차가 이동 중일 때는 이음새 엣지로 넘어갈 수 없다.
 */
@Mixin(value = TrackEdge.class, remap = false)
public abstract class TrackEdgeSeamMixin {

    @Shadow public TrackNode node1;
    @Shadow public TrackNode node2;
    /**
     * Stays null until RailSeams gives a verdict, then stays fixed for this edge.
     */
    @Unique private Boolean loconautics$seam;

    // 이음새 판정은 한 번 정해지면 캐시한다. 판정이 없으면(null) 원래 결과를 쓴다.
    @Inject(method = "isInterDimensional", at = @At("HEAD"), cancellable = true)
    private void loconautics$seamIsInterDimensional(CallbackInfoReturnable<Boolean> cir) {
        if (loconautics$seam == null) {
            // Nothing is cached without both nodes, so the check is retried on the next call.
            if (node1 == null || node2 == null) return;
            loconautics$seam = RailSeams.seamState(node1.getLocation(), node2.getLocation());
            // A null verdict isn't cached either, so seamState is asked again next time.
            if (loconautics$seam == null) return;
        }
        // A cached false leaves the original isInterDimensional result in place rather than
        // forcing false.
        if (loconautics$seam) cir.setReturnValue(true);
    }

    // Create 기차가 이동 중이면 이 엣지나 다음 엣지가 이음새일 때 통과를 막는다.
    @Inject(method = "canTravelTo", at = @At("HEAD"), cancellable = true)
    private void loconautics$createTrainsStopAtSeam(TrackEdge other, CallbackInfoReturnable<Boolean> cir) {
        if (!RailSeams.createTrainTravelling()) return;
        TrackEdge self = (TrackEdge) (Object) this;
        // Both this edge and the target are checked, so a travelling Create train can neither
        // leave a seam edge nor enter one.
        if (RailSeams.isSeam(self.node1.getLocation(), self.node2.getLocation())
            || RailSeams.isSeam(other.node1.getLocation(), other.node2.getLocation()))
            cir.setReturnValue(false);
    }

    // 이음새 엣지의 길이는 RailSeams.seamLength로 정한다.
    @Inject(method = "getLength", at = @At("HEAD"), cancellable = true)
    private void loconautics$seamLength(CallbackInfoReturnable<Double> cir) {
        if (loconautics$isSeam()) cir.setReturnValue(RailSeams.seamLength(node1.getLocation(), node2.getLocation()));
    }

    // 이음새 엣지 위의 점은 RailSeams.seamPoint로 양 끝점 사이에서 구한다.
    @Inject(method = "getPosition", at = @At("HEAD"), cancellable = true)
    private void loconautics$seamPosition(TrackGraph graph, double t, CallbackInfoReturnable<Vec3> cir) {
        if (loconautics$isSeam())
            cir.setReturnValue(RailSeams.seamPoint(node1.getLocation(), node2.getLocation(), t));
    }

    @Unique
    private boolean loconautics$isSeam() {
        // Calling isInterDimensional first fills the cache before it is read. An undecided or
        // non-seam edge keeps Create's length and position.
        return ((TrackEdge) (Object) this).isInterDimensional() && Boolean.TRUE.equals(loconautics$seam);
    }
}
