package com.rallarel.loconautics.content.schedule;

import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.trainphysics.SableTrain;
import com.rallarel.loconautics.trainphysics.station.ConsistNose;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphLocation;
import com.simibubi.create.content.trains.graph.TrackNode;

import java.util.List;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 서 있는 기차 뒤에 정차할 위치를 항해 경로의 선로 길이로 고른다.
 */
final class StationBerth {

    /**
     * 정차 판정 한 장: 서 있는 기차, 정차점, 쓸 수 있는 선로 길이([free]),
     * 필요한 길이([need]), 그리고 정차점이 선두와 같은 에지인지([local]).
     */
    record Berth(SableTrain parked, TrackGraphLocation stop, double free, double need, boolean local) {
        /**
         * The 1e-6 tolerance lets a free length equal to need, up to rounding, still fit.
         */
        boolean fits() { return free + 1e-6 >= need; }
    }

    private StationBerth() {
    }

    /**
     * 서 있는 기차의 양 끝 중 항해 경로상 선두에서 더 가까운 끝을 잡고, 그 끝에서
     * 물러난 정차점과 여유 길이를 잰다. 잴 수 없으면 null.
     */
    @Nullable
    static Berth measure(TrackGraph g, @Nullable TravellingPoint lead, List<Couple<TrackNode>> route,
                         SableTrain parked, double ownLength) {
        if (g == null || lead == null || lead.edge == null || lead.node1 == null || lead.node2 == null) {
            return null;
        }
        TrackGraphLocation near = null;
        TravellingPoint nearPoint = null;
        double nearDist = Double.MAX_VALUE;
        // Both ends are measured, and the one nearer along the route wins. Ends with no track
        // position or an unknown distance are skipped.
        for (ConsistNose.Nose nose : List.of(ConsistNose.of(parked), ConsistNose.tail(parked))) {
            TrackGraphLocation loc = locationOf(nose.point());
            if (loc == null) continue;
            RouteDistance.Measure m = RouteDistance.measure(lead, g, route, loc);
            if (m.known() && m.distance() < nearDist) {
                nearDist = m.distance();
                near = loc;
                nearPoint = nose.point();
            }
        }
        if (near == null) return null;
        double margin = LoconauticsConstants.MANEUVER_BERTH_GAP; // 서 있는 기차와 띄울 간격
        // For example, ownLength 20 gives need 6 + 20 + 2 = 28.
        double need = margin + ownLength + 2; // 간격 + 자기 길이 + 여유
        // Capped at nearDist so the stop never falls behind the lead. For example, an end 4 ahead
        // gives standOff 4 instead of 6.
        double standOff = Math.min(margin, nearDist); // 선두에서 가까운 끝까지보다 더 물러나지 않는다
        // For example, nearDist 30 and ownLength 20 give 50.
        double trainEnd = nearDist + ownLength; // 가까운 끝까지의 거리 + 자기 길이
        // On the lead's own edge no switch is looked for, so free is trainEnd alone.
        if (RouteDistance.onTargetEdge(lead, near)) {
            trace(g, parked, nearPoint, nearDist, standOff, trainEnd, "none on the lead edge");
            return new Berth(parked, onLeadEdge(g, lead, near, standOff), trainEnd, need, true);
        }
        int targetIdx = indexOf(route, near);
        // A near end that is not on the route cannot be measured.
        if (targetIdx < 0) return null;
        // 가까운 끝에서 경로를 거슬러 마지막 분기까지의 길이가 여유를 제한한다.
        double behind = clearBehind(g, route, near, targetIdx);
        // With no switch, behind is MAX_VALUE, so trainEnd alone decides.
        double free = Math.min(trainEnd, behind);
        trace(g, parked, nearPoint, nearDist, standOff, trainEnd, junctionText(g, route, targetIdx) + " " + behind + " behind");
        TrackGraphLocation stop = retreat(g, route, near, targetIdx, standOff);
        // local is recomputed for the stop, because retreating may land on the lead's edge.
        return new Berth(parked, stop, free, need, RouteDistance.onTargetEdge(lead, stop));
    }

    /**
     * 정차 판정 계측 로그: 가까운 끝의 위치, 선두에서의 거리, 물러나는 거리, 여유,
     * 그리고 가장 가까운 분기.
     */
    private static void trace(TrackGraph g, SableTrain parked, TravellingPoint end,
                              double gauge, double standOff, double endDist, String junction) {
        Vec3 p = end == null ? null : end.getPosition(g);
        LoconauticsConstants.LOGGER.info("[maneuver] berth measure: train {} near wheel {} is {} from the lead end, stop is {} short of it, reach {}, last switch {}",
                ConsistNose.shortId(parked.id()),
                p == null ? "unknown" : String.format("(%.1f,%.1f,%.1f)", p.x, p.y, p.z),
                String.format("%.2f", gauge), String.format("%.2f", standOff),
                String.format("%.2f", endDist), junction);
    }

    private static String junctionText(TrackGraph g, List<Couple<TrackNode>> route, int targetIdx) {
        // Same walk as clearBehind. A node with more than two connections is a switch.
        for (int i = targetIdx; i >= 0; i--) {
            TrackNode node = route.get(i).getFirst();
            if (g.getConnectionsFrom(node).size() > 2) return node.getLocation().getLocation().toString();
        }
        return "none on the route";
    }

    @Nullable
    private static TrackGraphLocation locationOf(@Nullable TravellingPoint p) {
        if (p == null || p.edge == null || p.node1 == null || p.node2 == null) return null;
        TrackGraphLocation loc = new TrackGraphLocation();
        loc.edge = Couple.create(p.node1.getLocation(), p.node2.getLocation());
        loc.position = p.position;
        return loc;
    }

    /** 가까운 끝이 선두와 같은 에지에 있는 경우: 선두 쪽으로 [standOff] 만큼 물러난 위치. */
    private static TrackGraphLocation onLeadEdge(TrackGraph g, TravellingPoint lead,
                                                 TrackGraphLocation near, double standOff) {
        // Edges can be stored in either node order. A reversed edge flips the position: on a
        // length-16 edge, 3 becomes 13.
        boolean sameSense = lead.node1.getLocation().equals(near.edge.getFirst());
        double nearEdgePos = sameSense ? near.position : lead.edge.getLength() - near.position;
        double advanceSign = nearEdgePos >= lead.position ? 1 : -1; // 선두에서 가까운 끝 쪽이 전진 방향
        TrackGraphLocation stop = new TrackGraphLocation();
        stop.graph = g;
        stop.edge = Couple.create(lead.node1.getLocation(), lead.node2.getLocation());
        // Clamped to the edge. For example, lead at 2, near end at 13 and standOff 6 give 13 - 6 =
        // 7. With lead at 14 and near end at 3, the result is 3 + 6 = 9.
        stop.position = Math.max(0, Math.min(lead.edge.getLength(), nearEdgePos - advanceSign * standOff));
        return stop;
    }

    /** 목적지 에지가 경로 몇 번째 홉인지. 방향은 따지지 않는다. */
    private static int indexOf(List<Couple<TrackNode>> route, TrackGraphLocation near) {
        for (int i = 0; i < route.size(); i++) {
            Couple<TrackNode> hop = route.get(i);
            boolean forward = hop.getFirst().getLocation().equals(near.edge.getFirst())
                    && hop.getSecond().getLocation().equals(near.edge.getSecond());
            boolean reverse = hop.getFirst().getLocation().equals(near.edge.getSecond())
                    && hop.getSecond().getLocation().equals(near.edge.getFirst());
            if (forward || reverse) return i;
        }
        return -1;
    }

    private static double lengthOf(TrackGraph g, Couple<TrackNode> hop) {
        TrackEdge edge = g.getConnection(hop);
        // A hop with no edge in the graph counts as length 0.
        return edge == null ? 0 : edge.getLength();
    }

    /** near 의 에지 위 위치를 hop 의 진행 방향 기준으로. */
    private static double positionIn(TrackGraph g, Couple<TrackNode> hop, TrackGraphLocation near) {
        boolean sameSense = hop.getFirst().getLocation().equals(near.edge.getFirst());
        return sameSense ? near.position : lengthOf(g, hop) - near.position;
    }

    /**
     * near 에서 경로를 거슬러 처음 만나는 분기(연결이 둘보다 많은 노드)까지의 선로 길이.
     * 분기가 없으면 {@link Double#MAX_VALUE}.
     */
    private static double clearBehind(TrackGraph g, List<Couple<TrackNode>> route, TrackGraphLocation near,
                                      int targetIdx) {
        // Starts with the distance from the target hop's first node to near; that node is checked
        // first. For example, near 5 into its hop with a switch at the start of a previous 10-long
        // hop gives 15.
        double walked = positionIn(g, route.get(targetIdx), near);
        for (int i = targetIdx; i >= 0; i--) {
            if (g.getConnectionsFrom(route.get(i).getFirst()).size() > 2) return walked;
            if (i > 0) walked += lengthOf(g, route.get(i - 1));
        }
        return Double.MAX_VALUE;
    }

    /** [near] 에서 항해 경로 역방향으로 [back] 만큼 물러난 위치. */
    private static TrackGraphLocation retreat(TrackGraph g, List<Couple<TrackNode>> route,
                                              TrackGraphLocation near, int targetIdx, double back) {
        int i = targetIdx;
        double onEdge = positionIn(g, route.get(i), near);
        double remaining = back;
        // Steps back hop by hop, but never past hop 0.
        while (remaining > onEdge && i > 0) {
            remaining -= onEdge;
            i--;
            onEdge = lengthOf(g, route.get(i));
        }
        TrackGraphLocation stop = new TrackGraphLocation();
        stop.graph = g;
        stop.edge = Couple.create(route.get(i).getFirst().getLocation(), route.get(i).getSecond().getLocation());
        // At the route start the remainder can exceed the hop, so the position clamps to 0. For
        // example, back 6 with near 4 into its hop and a previous 10-long hop gives position 8 on
        // that hop.
        stop.position = Math.max(0, onEdge - remaining);
        return stop;
    }
}
