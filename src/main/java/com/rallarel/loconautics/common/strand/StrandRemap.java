/*
 * Rewrites the stored endpoints of strands after a block moves from one position, possibly in
 * another level, to a new one, for each strand kind registered as a Target. afterMove resolves the
 * sub-level id at both positions and reads both block entities once, then runs every target in
 * registration order. For each strand whose ends a target rewrites, the strand's rope is dropped
 * from the rope manager, the target hands the strand between the old and new block entities, and
 * block entities at the other ends resend their data. Each target is touched once if any of its
 * strands changed.
 */
package com.rallarel.loconautics.common.strand;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class StrandRemap {

    /**
     * A copy-on-write list, so register may run while afterMove iterates; the loop keeps seeing
     * the list as it was when iteration began.
     */
    private static final List<Target<?>> TARGETS = new CopyOnWriteArrayList<>();

    private StrandRemap() {}

    public static void register(Target<?> target) {
        TARGETS.add(target);
    }
    /**
     * Both block entities are read before any target runs, so every target receives the same pair;
     * either may be null.
     */
    public static void afterMove(ServerLevel originLevel, ServerLevel resultingLevel, BlockPos oldPos, BlockPos newPos) {
        StrandEnd from = new StrandEnd(subLevelIdAt(originLevel, oldPos), oldPos);
        StrandEnd to = new StrandEnd(subLevelIdAt(resultingLevel, newPos), newPos);
        BlockEntity oldBe = originLevel.getBlockEntity(oldPos);
        BlockEntity newBe = resultingLevel.getBlockEntity(newPos);
        for (Target<?> target : TARGETS) {
            remap(originLevel, resultingLevel, target, from, to, oldBe, newBe);
        }
    }

    /**
     * Strands, ropes, the physics system and the container all come from the origin level; toLevel
     * is only passed on to remapEnds.
     */
    private static <S> void remap(ServerLevel level, ServerLevel toLevel, Target<S> target,
                                  StrandEnd from, StrandEnd to,
                                  @Nullable BlockEntity oldBe, @Nullable BlockEntity newBe) {
        RopeManager<?> ropes = target.ropes(level);
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        int remapped = 0;
        // Iterates over a copy, since remapEnds or handOver may change the target's own collection
        // while the loop runs.
        for (S strand : new ArrayList<>(target.strands(level))) {
            if (!target.remapEnds(strand, from, to, level, toLevel)) {
                continue;
            }
            remapped++;
            UUID id = target.idOf(strand);
            if (ropes != null && system != null) {
                ropes.remove(system, id);
            }
            target.handOver(oldBe, newBe, id);
            // Every end except the one now at the destination is asked to resend; for a strand
            // from A to the moved block, only A's block entity calls sendData.
            for (StrandEnd end : target.endsOf(strand)) {
                if (end.matches(to.subLevelId(), to.local())) {
                    continue;
                }
                if (StrandEndpoints.blockEntity(level, container, end.subLevelId(), end.local())
                        instanceof SmartBlockEntity far) {
                    far.sendData();
                }
            }
        }
        if (remapped > 0) {
            target.touch(level);
        }
    }

    @Nullable
    private static UUID subLevelIdAt(ServerLevel level, BlockPos pos) {
        SubLevel sub = Sable.HELPER.getContaining(level, pos);
        return sub == null ? null : sub.getUniqueId();
    }
    /**
     * remapEnds must return true only when it changed the strand, because that alone triggers rope
     * removal, handover, resends and touch.
     */
    public interface Target<S> {
        String name();
        Collection<S> strands(ServerLevel level);
        UUID idOf(S strand);
        boolean remapEnds(S strand, StrandEnd from, StrandEnd to, ServerLevel level, ServerLevel toLevel);
        List<StrandEnd> endsOf(S strand);
        @Nullable
        RopeManager<?> ropes(ServerLevel level);
        void touch(ServerLevel level);
        void handOver(@Nullable BlockEntity oldBe, @Nullable BlockEntity newBe, UUID strandId);
    }
}
