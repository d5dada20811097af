package com.rallarel.loconautics.content.hose.link;

import com.rallarel.loconautics.common.strand.StrandEndpoints;
import com.rallarel.loconautics.content.hose.HoseStrandManager;
import com.rallarel.loconautics.content.hose.flow.HoseFlowSink;
import com.rallarel.loconautics.content.hose.flow.HosePressure;
import com.rallarel.loconautics.content.steelcable.SteelCableHolderBehaviour;
import com.rallarel.loconautics.content.steelcable.SteelCableStrand;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandDriver;
import com.rallarel.loconautics.content.steelcable.SteelCableStrandManager;
import com.rallarel.loconautics.content.steelcable.rope.SteelCableRopeManager;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Walks fluid-carrying cable strands from a block to the link endpoint at the
 * far end, building {@link HoseFlowSink}s and reading {@link HosePressure} there.
 */
public final class HoseLinks {
    /**
     * Bounds the walk so a loop of relays ends: a ring of relays yields null after 16 hops.
     */
    private static final int MAX_HOPS = 16;

    /** Fluid links allowed on a relay block. */
    private static final int MAX_LINKS_PER_RELAY = 2;

    /** Fluid links allowed on a link endpoint. */
    private static final int MAX_LINKS_PER_ENDPOINT = 1;

    private HoseLinks() {}

    /**
     * The endpoint reached, plus the hops taken from the start block in order.
     */
    private record Route(HoseLinkEndpoint end, List<HoseFlowSink.Hop> hops) {}

    /** Sink at the far end of {@code from}'s fluid link, or null. */
    @Nullable
    public static IFluidHandler farSink(BlockEntity from) {
        Route r = route(from);
        if (r == null) return null;
        var sink = r.end().linkSink();
        // Null when the endpoint exposes no sink.
        return sink == null ? null : new HoseFlowSink(sink, r.hops(), from.getLevel());
    }

    /** Pressure read at the hose connector ending the route, or NONE. */
    public static HosePressure.Pressure pressureBehind(BlockEntity from, int linkDepth) {
        Route r = route(from);
        // NONE when there is no route, the route ends somewhere other than a hose connector, or
        // the connector has no level.
        if (r == null
                || !(r.end() instanceof HoseConnectorBlockEntity plate)
                || plate.getLevel() == null) return HosePressure.Pressure.NONE;
        return HosePressure.read(plate.getLevel(), plate.getBlockPos(), plate.plateSide(), linkDepth);
    }

    /**
     * Follows fluid strands from {@code from}, never back along the strand just
     * arrived by, taking the first other strand in stored order. Stops at the
     * first link endpoint, or gives up after {@link #MAX_HOPS} hops.
     */
    @Nullable
    private static Route route(BlockEntity from) {
        // Only server levels route. Client callers always get null.
        if (!(from.getLevel() instanceof ServerLevel level)) return null;
        SteelCableStrandManager cm = SteelCableStrandManager.get(level);
        if (cm == null) return null;
        // May be null. Endpoint lookup takes a nullable container.
        SubLevelContainer container = SubLevelContainer.getContainer(level);

        BlockEntity be = from;
        UUID came = null;
        List<HoseFlowSink.Hop> hops = new ArrayList<>();
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            SteelCableStrand next = null;
            // On the first hop came is null, so the first fluid strand is taken. Later only the
            // arrival strand is skipped.
            for (SteelCableStrand s : fluidStrands(be, cm)) {
                if (!s.id.equals(came)) { next = s; break; }
            }
            // Dead end: the only fluid strand here is the one we arrived by.
            if (next == null) return null;
            BlockEntity far = otherEnd(level, container, next, be);
            // Null when the far endpoint's block entity cannot be resolved.
            if (far == null) return null;
            // Records which end of the strand we left from, so the sink knows the strand's
            // direction.
            hops.add(new HoseFlowSink.Hop(next.id, isEndA(level, next, be)));
            if (far instanceof HoseLinkEndpoint end) return new Route(end, hops);
            came = next.id;
            be = far;
        }
        return null;
    }

    /** The fluid strands attached to {@code be}, stored order. */
    public static List<SteelCableStrand> fluidStrands(BlockEntity be, SteelCableStrandManager cm) {
        List<SteelCableStrand> out = new ArrayList<>();
        if (!(be instanceof SmartBlockEntity sbe)) return out;
        SteelCableHolderBehaviour holder = sbe.getBehaviour(SteelCableHolderBehaviour.TYPE);
        if (holder == null) return out;
        // Iterates a snapshot of the ids, in the holder's order.
        for (UUID id : List.copyOf(holder.attachedStrandIds())) {
            SteelCableStrand s = cm.get(id);
            // Ids with no stored strand, and strands that carry no fluid, are skipped.
            if (s != null && s.type.carriesFluid()) out.add(s);
        }
        return out;
    }

    /**
     * True if {@code be} already holds as many fluid links as allowed:
     * {@link #MAX_LINKS_PER_ENDPOINT} for a link endpoint, otherwise
     * {@link #MAX_LINKS_PER_RELAY}. Winch hoses whose nozzle sits at this block
     * on the same Sable sublevel count toward the limit.
     */
    public static boolean atLinkLimit(BlockEntity be) {
        // Never at the limit off-server or when either manager is absent.
        if (!(be.getLevel() instanceof ServerLevel level)) return false;
        SteelCableStrandManager cm = SteelCableStrandManager.get(level);
        HoseStrandManager hoseMgr = HoseStrandManager.get(level);
        if (cm == null || hoseMgr == null) return false;
        SubLevel sub = Sable.HELPER.getContaining(level, be.getBlockPos());
        // Null for blocks outside any sublevel. Objects.equals then matches hoses whose nozzle is
        // also outside one.
        UUID mySub = sub == null ? null : sub.getUniqueId();
        long hoseRelay = hoseMgr.all().stream()
                .filter(s -> s.dimension.equals(level.dimension())
                        && Objects.equals(s.nozzleSubLevelId, mySub)
                        && be.getBlockPos().equals(s.nozzleLocalPos))
                .count();
        int limit = be instanceof HoseLinkEndpoint
                ? MAX_LINKS_PER_ENDPOINT : MAX_LINKS_PER_RELAY;
        // Example: a relay with one fluid strand and one winch nozzle gives 1 + 1 >= 2, so it is
        // full.
        return fluidStrands(be, cm).size() + hoseRelay >= limit;
    }

    /**
     * Sink a winch hose end feeds: with fluid strands attached it routes on via
     * {@link #farSink}; otherwise a link endpoint's own sink, or null.
     */
    @Nullable
    public static IFluidHandler sinkFromWinchEnd(BlockEntity end) {
        if (end.getLevel() instanceof ServerLevel level) {
            SteelCableStrandManager cm = SteelCableStrandManager.get(level);
            // Attached fluid strands take priority over the endpoint's own sink.
            if (cm != null && !fluidStrands(end, cm).isEmpty()) {
                return farSink(end);
            }
        }
        return end instanceof HoseLinkEndpoint endpoint ? endpoint.linkSink() : null;
    }

    /**
     * Counts strands of every type, not only fluid ones.
     */
    public static boolean hasAnyStrand(BlockEntity be) {
        if (!(be instanceof SmartBlockEntity sbe)) return false;
        SteelCableHolderBehaviour holder = sbe.getBehaviour(SteelCableHolderBehaviour.TYPE);
        return holder != null && !holder.attachedStrandIds().isEmpty();
    }

    /**
     * Both the sublevel and the local position must match end A.
     */
    private static boolean isEndA(ServerLevel level, SteelCableStrand s, BlockEntity be) {
        SubLevel sub = Sable.HELPER.getContaining(level, be.getBlockPos());
        UUID mySub = sub == null ? null : sub.getUniqueId();
        return Objects.equals(s.subA, mySub) && s.localA.equals(be.getBlockPos());
    }

    @Nullable
    private static BlockEntity otherEnd(ServerLevel level, @Nullable SubLevelContainer container,
                                        SteelCableStrand s, BlockEntity be) {
        // Any block that is not end A is treated as end B.
        return isEndA(level, s, be)
                ? StrandEndpoints.blockEntity(level, container, s.subB, s.localB)
                : StrandEndpoints.blockEntity(level, container, s.subA, s.localA);
    }

    /**
     * The last fluid strand in stored order is the one detached. Returns false when a manager is
     * missing or there are no fluid strands.
     */
    public static boolean detachNewest(ServerLevel level, BlockEntity be, @Nullable ServerPlayer player) {
        SteelCableStrandManager cm = SteelCableStrandManager.get(level);
        SteelCableRopeManager ropes = SteelCableRopeManager.get(level);
        if (cm == null || ropes == null) return false;
        List<SteelCableStrand> strands = fluidStrands(be, cm);
        if (strands.isEmpty()) return false;
        SteelCableStrandDriver.detach(level, cm, ropes, strands.get(strands.size() - 1), player);
        return true;
    }
}
