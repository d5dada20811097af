package com.rallarel.loconautics.content.boiler;

import com.rallarel.loconautics.config.LoconauticsConfig;
import com.rallarel.loconautics.content.boiler.barrel.BarrelPipeConnector;
import com.rallarel.loconautics.content.boiler.firebox.FireboxGroups;
import com.rallarel.loconautics.content.boiler.safetyvalve.SafetyValveBlock;
import com.rallarel.loconautics.content.boiler.slant.SlantPlacement;
import com.rallarel.loconautics.content.boiler.slant.SlantSide;
import com.rallarel.loconautics.content.boiler.steamtakeoff.SteamTakeoffBlock;
import com.rallarel.loconautics.content.hose.link.HoseConnectorBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Scans the boiler formed around a firebox controller. It flood-fills the
 * body blocks reached from the fireboxes and claims the first smokestack,
 * hatch, steam takeoff and safety valve attached to them.
 *
 * <ul>
 *   <li>Only the first three fireboxes contribute heat and capacity.</li>
 *   <li>Only the first nine body blocks contribute boiler and water capacity.</li>
 *   <li>All body blocks with an axis must share the same axis.</li>
 * </ul>
 *
 * <p>The scan returns either a structure or a lang key naming the failure.
 */
public final class BoilerMultiblockValidator {

    /** Upper bound on the body blocks a scan visits. */
    public static final int MAX_BODY_BLOCKS = 256;
    /**
     * Slot indices into the attached array; each slot holds the first block claimed for it.
     */
    private static final int STACK = 0, INJECTOR = 1, TAKEOFF = 2, VALVE = 3;

    private BoilerMultiblockValidator() {
    }

    /** Result: the structure, or a lang key describing why it isn't valid yet. */
    public record Scan(@Nullable BoilerStructure structure, @Nullable String missingKey) {
    }

    public static Scan scan(Level level, BlockPos controllerPos) {
        // On the client the scan carries neither a structure nor a failure key.
        if (level == null || level.isClientSide) return new Scan(null, null);

        Set<BlockPos> fireboxes = FireboxGroups.members(level, controllerPos);
        float fireboxHeat = 0;
        int countedFireboxes = 0;
        // The three counted are whichever the set yields first.
        for (BlockPos pos : fireboxes) {
            if (++countedFireboxes > 3) break;
            fireboxHeat += BoilerContributions.fireboxHeatOf(level.getBlockState(pos));
        }
        // Five fireboxes share as three, giving a base boiler capacity of 0.75 and 0.75 times the
        // configured water capacity.
        int sharingFireboxes = Math.min(fireboxes.size(), 3);
        Set<BlockPos> bodySet = new HashSet<>();
        Queue<BlockPos> q = new ArrayDeque<>();
        // Bodies directly touching a firebox may lie on that axis or have no axis. Bodies offset
        // to the side must lie on that axis.
        for (BlockPos firebox : fireboxes) for (Direction dir : Direction.values()) {
            // bodies touching a firebox, or offset one block to the side along that axis
            seedBody(level, firebox.relative(dir), dir.getAxis(), true, bodySet, q);
            for (Direction side : Direction.values())
                if (side.getAxis() != dir.getAxis())
                    seedBody(level, firebox.relative(dir).relative(side), dir.getAxis(), false, bodySet, q);
        }

        List<BlockPos> bodies = new ArrayList<>();
        Direction.Axis bodyAxis = null;

        // Fireboxes claim before any body is visited, so attachments touching a firebox take their
        // slots first.
        BlockPos[] attached = new BlockPos[4];
        for (BlockPos firebox : fireboxes) {
            for (Direction dir : Direction.values())
                claim(attached, level.getBlockState(firebox.relative(dir)), firebox.relative(dir), dir);
            claimSlanted(level, firebox, attached);
        }

        float boilerCapacity = sharingFireboxes * 0.25F;
        int waterCapacity = Math.round(sharingFireboxes * 0.25F
            * LoconauticsConfig.BODY_WATER_CAPACITY.get());

        // the flood-fill is capped by block count
        while (!q.isEmpty() && bodies.size() < MAX_BODY_BLOCKS) {
            BlockPos current = q.poll();
            BlockState state = level.getBlockState(current);
            Direction.Axis axis = BarrelPipeConnector.bodyAxis(state);
            // body blocks on different axes cannot form one boiler
            if (axis != null) {
                if (bodyAxis != null && bodyAxis != axis)
                    return new Scan(null, "align_boiler_body");
                bodyAxis = axis;
            }
            // Only the first nine bodies in breadth-first order add capacity. Later bodies still
            // count toward length and attachments.
            if (bodies.size() < 9) {
                boilerCapacity += BoilerContributions.boilerCapacityOf(state);
                waterCapacity += BoilerContributions.waterCapacityOf(state);
            }
            bodies.add(current);
            claimSlanted(level, current, attached);
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = current.relative(dir);
                BlockState n = level.getBlockState(neighbor);
                // An axisless body spreads to all six sides. A body with an axis spreads only
                // along it.
                boolean alongRun = axis == null || dir.getAxis() == axis;
                if (n.is(BoilerTags.BOILER_BODY)) {
                    if (alongRun && bodySet.add(neighbor)) q.add(neighbor);
                } else {
                    // attachments are claimed on every side; the axis only limits the flood-fill
                    claim(attached, n, neighbor, dir);
                }
            }
        }
        // A non-empty queue means the cap cut the fill short. A span too long along the body axis
        // also fails, so bodies at x=3..7 span 5.
        if (!q.isEmpty() || spanAlong(bodies, bodyAxis) > LoconauticsConfig.BOILER_MAX_LENGTH.get())
            return new Scan(null, "too_large");
        return new Scan(new BoilerStructure(controllerPos, List.copyOf(fireboxes), List.copyOf(bodies),
            attached[STACK], attached[INJECTOR], attached[TAKEOFF], attached[VALVE],
            scanConnectors(level, bodies), fireboxHeat, boilerCapacity, waterCapacity), null);
    }

    /**
     * The else-if chain lets one block fill at most one slot, and a filled slot is never replaced.
     */
    private static void claim(BlockPos[] attached, BlockState state, BlockPos pos, Direction dir) {
        // a smokestack below the boiler doesn't count
        if (attached[STACK] == null && dir != Direction.DOWN && state.is(BoilerTags.SMOKESTACK))
            attached[STACK] = pos;
        else if (attached[INJECTOR] == null && state.is(BoilerTags.HATCHES))
            attached[INJECTOR] = pos;
        else if (attached[TAKEOFF] == null && state.getBlock()instanceof SteamTakeoffBlock)
            attached[TAKEOFF] = pos;
        else if (attached[VALVE] == null && state.getBlock()instanceof SafetyValveBlock)
            attached[VALVE] = pos;
    }

    /**
     * Claims slanted attachments one block up and to either side of the host,
     * leaning toward it, as if they sat on top of it.
     */
    private static void claimSlanted(Level level, BlockPos host, BlockPos[] attached) {
        // A null axis means the block hosts no slanted attachments.
        Direction.Axis length = SlantPlacement.hostAxis(level.getBlockState(host));
        if (length == null)
            return;
        // Any host axis other than X leans along X. An X host leans along Z.
        Direction.Axis across = length == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X;
        for (Direction lean : new Direction[]{Direction.get(Direction.AxisDirection.POSITIVE, across),
            Direction.get(Direction.AxisDirection.NEGATIVE, across)}) {
            BlockPos at = host.relative(lean).above();
            BlockState state = level.getBlockState(at);
            // The slant must face back toward the host. Claiming with UP means the
            // smokestack-below rule never excludes a slanted stack.
            if (state.hasProperty(SlantSide.SLANT)
                && state.getValue(SlantSide.SLANT) == SlantSide.of(lean)) {
                claim(attached, state, at, Direction.UP);
            }
        }
    }

    /**
     * @param reach the axis a body block must lie on to be seeded
     * @param flush whether a body block without an axis may also be seeded
     */
    private static void seedBody(Level level, BlockPos pos, Direction.Axis reach, boolean flush,
                                 Set<BlockPos> bodySet, Queue<BlockPos> q) {
        BlockState state = level.getBlockState(pos);
        Direction.Axis axis = BarrelPipeConnector.bodyAxis(state);
        boolean fits = flush ? axis == null || axis == reach : axis == reach;
        if (state.is(BoilerTags.BOILER_BODY) && fits && bodySet.add(pos))
            q.add(pos);
    }

    /**
     * When the bodies have no shared axis, the span is simply the body count.
     */
    private static int spanAlong(List<BlockPos> bodies, Direction.Axis axis) {
        if (axis == null || bodies.isEmpty())
            return bodies.size();
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (BlockPos pos : bodies) {
            int at = pos.get(axis);
            min = Math.min(min, at);
            max = Math.max(max, at);
        }
        return max - min + 1;
    }

    /**
     * Axisless bodies are skipped. An existing hose connector facing into a body counts on any
     * face. Otherwise ensureConnector is only tried on faces across the body's axis.
     */
    private static List<BlockPos> scanConnectors(Level level, List<BlockPos> bodies) {
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos body : bodies) {
            Direction.Axis length = BarrelPipeConnector.bodyAxis(level.getBlockState(body));
            if (length == null) continue;
            for (Direction face : Direction.values()) {
                BlockState beside = level.getBlockState(body.relative(face));
                if (beside.getBlock()instanceof HoseConnectorBlock
                    && beside.getValue(HoseConnectorBlock.FACING) == face.getOpposite())
                    found.add(body.relative(face));
                else if (face.getAxis() != length
                    && BarrelPipeConnector.ensureConnector(level, body, face))
                    found.add(body.relative(face));
            }
        }
        return List.copyOf(found);
    }
}
