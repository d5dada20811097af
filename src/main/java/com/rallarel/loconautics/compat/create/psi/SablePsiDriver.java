package com.rallarel.loconautics.compat.create.psi;

import com.rallarel.loconautics.trainphysics.state.SableTrainRegistry;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlock;
import com.simibubi.create.content.contraptions.actors.psi.PortableStorageInterfaceBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandlerModifiable;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Sable-carriage Storage Interface connection logic.
 */
public final class SablePsiDriver {

    /**
     * Links require both rigid bodies to be nearly at rest.
     */
    private static final double MAX_LINK_SPEED = 5.0;

    /**
     * Cells searched ahead for a same-axis far side.
     */
    private static final int MAX_REACH = 2;

    /**
     * Maximum sideways offset (blocks) for squarely coupled ordinary PSIs.
     */
    private static final double STRICT_LATERAL = 0.35;

    /**
     * Looser sideways offset allowed when either side is a train carriage.
     */
    private static final double CARRIAGE_LATERAL = 0.75;

    /**
     * Facing alignment required for ordinary PSIs (dot of unit world axes; around 11.5 degrees).
     */
    private static final double STRICT_FACING_DOT = 0.98;

    private SablePsiDriver() {
    }

    /**
     * Runs once per server-side PSI block-entity tick.
     *
     * @param be the interface
     */
    public static void tick(PortableStorageInterfaceBlockEntity be) {
        if (!(be.getLevel() instanceof ServerLevel level)) return;
        // Every PSI block entity reaching here must implement SablePsiHost, or this cast throws.
        SablePsiHost host = (SablePsiHost) be;

        // Redstone parks it, exactly as mounted PSIs
        if (be.isPowered()) return;

        // Null when the PSI sits in the world rather than on a sub-level.
        ServerSubLevel own = Sable.HELPER.getContaining(be) instanceof ServerSubLevel o ? o : null;

        // A linked PSI never searches. If revalidation fails, the grace counters are not refreshed
        // for either side.
        if (host.loconautics$linked()) {
            PortableStorageInterfaceBlockEntity far = revalidate(level, be, host, own);
            if (far != null) {
                // Fresh grace window for the pair
                be.keepAlive = 2;
                far.keepAlive = 2;
            }
            return;
        }

        // A positive counter also blocks searching right after extend sets it to 2.
        if (be.keepAlive > 0) return; // cooldown after a recent drop
        connect(level, be, host, own);
    }

    /**
     * Severs the link from either side; the partner's capability is cleared too.
     */
    public static void unlink(PortableStorageInterfaceBlockEntity be) {
        SablePsiHost host = (SablePsiHost) be;
        if (!host.loconautics$linked()) return;

        BlockPos partnerPos = host.loconautics$partnerPos();
        host.loconautics$unlink();

        if (partnerPos == null || !(be.getLevel() instanceof ServerLevel level)) return;
        if (level.getBlockEntity(partnerPos) instanceof PortableStorageInterfaceBlockEntity far) {
            // Clear the partner's capability and link state as well.
            setCapability(far, null, null);
            ((SablePsiHost) far).loconautics$unlink();
        }
    }

    // Validation

    /**
     * Re-checks a recorded link: both sides nearly at rest, the far block still a matching PSI, and
     * the two still in reach of each other.
     *
     * @return the far partner's BE while the link should live on, else {@code null}
     */
    @Nullable
    private static PortableStorageInterfaceBlockEntity revalidate(ServerLevel level,
                                                                  PortableStorageInterfaceBlockEntity be,
                                                                  SablePsiHost host,
                                                                  @Nullable ServerSubLevel own) {
        UUID partnerSub = host.loconautics$partnerSubLevel();
        BlockPos partnerPos = host.loconautics$partnerPos();
        // A null own sub-level counts as stopped, so a world-placed side always passes this check.
        if (partnerPos == null || !nearlyStopped(own)) return null;

        ServerSubLevel sub = null;
        // A null partner sub-level means the partner is a world block, and partnerPos is a world
        // position.
        if (partnerSub != null) {
            sub = resolve(level, partnerSub);
            if (sub == null || !nearlyStopped(sub)) return null; // far side gone or moving, so drop
        }
        // A carriage on either side loosens both the facing test and the lateral tolerance.
        boolean carriage = isCarriage(own) || isCarriage(sub);
        Vec3 axis = SablePsiFrames.dirToWorld(own, be.getBlockState().getValue(PortableStorageInterfaceBlock.FACING), false);
        // The partner must still be the same block type, unpowered, and facing back along the
        // axis.
        PortableStorageInterfaceBlockEntity far = partnerAt(level, sub, partnerPos, be.getBlockState(), axis, !carriage);
        if (far == null) return null; // far block was broken, so tear the link down

        // Two carriages stopped at a curve are *not* parallel; reject the link rather than reshape it.
        Vec3 delta = gapVector(own, be.getBlockPos(), sub, partnerPos);
        if (!stillInReach(delta, axis, carriage)) return null;

        // Re-derive the reach from both sides' current poses.
        retune(be, host, far, SablePsiFrames.reachOf(delta.dot(axis)));
        return far;
    }

    /**
     * Re-snap both halves to {@code reach} when it has drifted off the value they agreed on.
     */
    private static void retune(PortableStorageInterfaceBlockEntity be, SablePsiHost host,
                               PortableStorageInterfaceBlockEntity far, float reach) {
        // Drift under 0.03 is ignored, so small pose jitter doesn't send block updates every tick.
        if (Math.abs(host.loconautics$distance() - reach) < 0.03f) return;
        host.loconautics$setDistance(reach);
        ((SablePsiHost) far).loconautics$setDistance(reach);
        be.notifyUpdate();
        far.notifyUpdate();
    }

    /**
     * Whether {@code delta} still meets the coupling limits against the RECORDED axis: in front,
     * within reach, and with the sideways offset its half was built to tolerate.
     *
     * @param carriage involves a train carriage (looser lateral tolerance)
     */
    private static boolean stillInReach(Vec3 delta, Vec3 axis, boolean carriage) {
        // Accepts a distance along the axis between 0.5 and 2.5. For delta (2,0,0.3) on axis
        // (1,0,0), along is 2 and lateral is 0.3, so it passes the strict limit. A lateral of 0.5
        // needs the carriage limit.
        double along = delta.dot(axis);
        if (along < 0.5 || along > MAX_REACH + 0.5) return false;
        double lateral = carriage ? CARRIAGE_LATERAL : STRICT_LATERAL;
        return delta.subtract(axis.scale(along)).length() <= lateral;
    }

    // Connection search

    /**
     * Scans the cells immediately ahead of the nose for a near-stopped neighbour PSI, probing the
     * sub-levels intersecting each cell and then the world itself.
     */
    private static void connect(ServerLevel level, PortableStorageInterfaceBlockEntity be,
                                SablePsiHost host, @Nullable ServerSubLevel own) {
        BlockState state = be.getBlockState();
        Vec3 axis = SablePsiFrames.dirToWorld(own, state.getValue(PortableStorageInterfaceBlock.FACING), false);
        Vec3 origin = SablePsiFrames.toWorld(own, be.getBlockPos(), false);

        // Probes only one and two blocks ahead. Each cell box is inflated by 0.5, making it two
        // blocks wide.
        for (int step = 1; step <= MAX_REACH; step++) {
            Vec3 probe = origin.add(axis.scale(step));
            BoundingBox3d area = new BoundingBox3d(new AABB(BlockPos.containing(probe)).inflate(0.5));

            for (SubLevel candidate : Sable.HELPER.getAllIntersecting(level, area)) {
                // The PSI's own sub-level, removed sub-levels and moving ones are never
                // candidates.
                if (!(candidate instanceof ServerSubLevel sub) || sub == own
                        || sub.isRemoved() || !nearlyStopped(sub)) continue;

                // The world-space probe is brought into the candidate's local frame to find the
                // block there.
                Vector3d local = sub.logicalPose().transformPositionInverse(
                        new Vector3d(probe.x, probe.y, probe.z), new org.joml.Vector3d());
                BlockPos farLocal = BlockPos.containing(local.x, local.y, local.z);
                if (tryLink(level, be, host, own, sub, farLocal, axis)) return;
            }

            // A PSI on a sub-level can also link to one placed in the world itself.
            if (own != null && nearlyStopped(own)
                    && tryLink(level, be, host, own, null, BlockPos.containing(probe), axis)) {
                return;
            }
        }
    }

    /**
     * Verifies {@code farPos} holds a free PSI facing back at us, then links.
     */
    private static boolean tryLink(ServerLevel level, PortableStorageInterfaceBlockEntity be,
                                   SablePsiHost host, @Nullable ServerSubLevel own,
                                   @Nullable ServerSubLevel farSub, BlockPos farPos, Vec3 axis) {
        boolean carriage = isCarriage(own) || isCarriage(farSub);
        PortableStorageInterfaceBlockEntity far = partnerAt(level, farSub, farPos, be.getBlockState(), axis, !carriage);
        if (far == null || ((SablePsiHost) far).loconautics$linked()) return false;

        // Alignment is judged on the recorded axis (not the re-derived per-side one) so an accepted
        // link and the range it records can never disagree.
        Vec3 delta = gapVector(own, be.getBlockPos(), farSub, farPos);
        // Carriage pairs skip this check at link time; stillInReach applies on the next
        // revalidation.
        if (!carriage && !squarelyAligned(delta, axis)) return false;

        link(level, be, host, own, farSub, far, farPos, delta.dot(axis));
        return true;
    }

    /**
     * The world-space offset from this PSI to the far one.
     */
    private static Vec3 gapVector(@Nullable ServerSubLevel own, BlockPos ownPos,
                                  @Nullable ServerSubLevel far, BlockPos farPos) {
        return SablePsiFrames.toWorld(far, farPos, false).subtract(SablePsiFrames.toWorld(own, ownPos, false));
    }

    /**
     * The far block is in FRONT of us (so the link is not back-to-back), within grabbing range, and
     * on the SAME axis (so the span's centre coincides with both floor centres). A one-cell offset
     * (1.0) must fail.
     */
    private static boolean squarelyAligned(Vec3 delta, Vec3 axis) {
        // For a one-cell offset, delta (2,0,1) on axis (1,0,0) leaves a lateral of 1.0, well above
        // 0.35, so it fails.
        double along = delta.dot(axis);
        if (along < 0.5 || along > MAX_REACH + 0.5) return false;
        Vec3 lateral = delta.subtract(axis.scale(along));
        return lateral.length() <= STRICT_LATERAL;
    }

    /**
     * Couples two validated instances.
     */
    private static void link(ServerLevel level, PortableStorageInterfaceBlockEntity be,
                             SablePsiHost host, @Nullable ServerSubLevel own, @Nullable ServerSubLevel farSub,
                             PortableStorageInterfaceBlockEntity far, BlockPos farPos, double centerGap) {
        BlockPos ownPos = be.getBlockPos();
        // Both handlers created below notify this side's block entity, not the partner's.
        Runnable onPulse = be::onContentTransferred;

        // Both sides must implement the same kind of host. On a mismatch, nothing is set or
        // recorded.
        if (be instanceof SablePsiItemHost && far instanceof SablePsiItemHost) {
            setCapability(be, itemsOf(level, farSub, farPos, onPulse), null);
            setCapability(far, itemsOf(level, own, ownPos, onPulse), null);
        } else if (be instanceof SablePsiFluidHost && far instanceof SablePsiFluidHost) {
            setCapability(be, null, fluidsOf(level, farSub, farPos, onPulse));
            setCapability(far, null, fluidsOf(level, own, ownPos, onPulse));
        } else {
            return; // item/fluid mismatch
        }

        // Each side stores the other's sub-level ID (null meaning the world) and block position.
        host.loconautics$link(farSub == null ? null : farSub.getUniqueId(), farPos);
        ((SablePsiHost) far).loconautics$link(own == null ? null : own.getUniqueId(), ownPos);

        // Both halves extend to the same reach.
        float reach = SablePsiFrames.reachOf(centerGap);
        extend(be, host, reach);
        extend(far, (SablePsiHost) far, reach);
    }

    /**
     * The item handler for the PSI at {@code farPos}: the carriage inventory for train carriages,
     * otherwise a pass-through to the block's neighbours.
     */
    private static IItemHandlerModifiable itemsOf(ServerLevel level, @Nullable ServerSubLevel farSub,
                                                  BlockPos farPos, Runnable onPulse) {
        // Only registered train carriages expose the carriage inventory. Other sub-levels and the
        // world get a neighbour pass-through.
        return isCarriage(farSub) ? SablePsiHandlers.carriageItems(farSub, onPulse)
                : SablePsiHandlers.passThroughItems(level, farPos, onPulse);
    }

    private static IFluidHandler fluidsOf(ServerLevel level, @Nullable ServerSubLevel farSub,
                                          BlockPos farPos, Runnable onPulse) {
        // Unlike itemsOf, any non-null sub-level gets the carriage fluid handler, not only
        // carriages.
        return farSub != null ? SablePsiHandlers.carriageFluids(farSub, onPulse)
                : SablePsiHandlers.passThroughFluids(level, farPos, onPulse);
    }

    /**
     * Ensures one half is actually deploying for {@code reach}.
     */
    private static void extend(PortableStorageInterfaceBlockEntity be, SablePsiHost host, float reach) {
        host.loconautics$setDistance(reach);
        be.startConnecting();
        // Two-tick grace window; it also blocks connect() on this side while positive.
        be.keepAlive = 2;
        be.notifyUpdate();
    }

    // Shared helpers

    /**
     * {@code ownAxis} is the host's reach axis in WORLD space, derived from the host's own sub-level.
     *
     * @param strictFacing whether to require near-exact opposite alignment (ordinary PSIs). Carriage
     *                     couplings set this false and only require the facings to be close.
     */
    @Nullable
    private static PortableStorageInterfaceBlockEntity partnerAt(ServerLevel level, @Nullable ServerSubLevel farSub,
                                                                 BlockPos farPos, BlockState hostState, Vec3 ownAxis,
                                                                 boolean strictFacing) {
        BlockState farState = level.getBlockState(farPos);
        // Requires the identical block, so item and fluid interfaces never pair up here.
        if (farState.getBlock() != hostState.getBlock()) return null;

        Vec3 far = SablePsiFrames.dirToWorld(farSub, farState.getValue(PortableStorageInterfaceBlock.FACING), false);
        Vec3 wantedFar = ownAxis.reverse();
        // Same nearest direction is necessary, but not enough on its own.
        if (Direction.getNearest(far.x, far.y, far.z) != Direction.getNearest(wantedFar.x, wantedFar.y, wantedFar.z)) return null;
        if (strictFacing) {
            if (far.dot(wantedFar) < STRICT_FACING_DOT) return null;
        } else if (far.distanceTo(wantedFar) > 0.5) return null;

        // A powered far PSI is parked and refuses links.
        if (!(level.getBlockEntity(farPos) instanceof PortableStorageInterfaceBlockEntity farPsi) || farPsi.isPowered()) return null;
        return farPsi;
    }

    /**
     * Sets the item or fluid capability, whichever host interface the PSI implements.
     */
    private static void setCapability(PortableStorageInterfaceBlockEntity be,
                                      @Nullable IItemHandlerModifiable items, @Nullable IFluidHandler fluids) {
        // The item interface is checked first; for item hosts, the fluid argument is ignored.
        if (be instanceof SablePsiItemHost ib) {
            ib.loconautics$setItemCapability(items);
        } else if (be instanceof SablePsiFluidHost fb) {
            fb.loconautics$setFluidCapability(fluids);
        }
    }

    private static boolean isCarriage(@Nullable ServerSubLevel sub) {
        // A carriage is any sub-level registered in SableTrainRegistry.
        return sub != null && SableTrainRegistry.bySubLevel(sub.getUniqueId()) != null;
    }

    /**
     * Pure Sable motion read; no rigid body counts as stopped.
     */
    private static boolean nearlyStopped(@Nullable ServerSubLevel sub) {
        // The world (null) and bodies with no valid rigid body count as stopped. A speed of
        // exactly 5.0 still counts as stopped.
        if (sub == null) return true;
        RigidBodyHandle handle = RigidBodyHandle.of(sub);
        if (handle == null || !handle.isValid()) return true;
        return handle.getLinearVelocity(new Vector3d()).length() <= MAX_LINK_SPEED;
    }

    @Nullable
    private static ServerSubLevel resolve(ServerLevel level, UUID id) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return null;
        // Removed sub-levels resolve to null, so the link is dropped.
        return container.getSubLevel(id) instanceof ServerSubLevel sub && !sub.isRemoved() ? sub : null;
    }
}
