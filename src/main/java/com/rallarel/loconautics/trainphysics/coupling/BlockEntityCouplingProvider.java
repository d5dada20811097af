package com.rallarel.loconautics.trainphysics.coupling;

import com.rallarel.loconautics.common.sable.SubLevelBlocks;
import com.rallarel.loconautics.common.sable.SubLevelData;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A {@link CouplingProvider} backed by a block entity type and a "partner of" accessor.
 *
 * <p>It finds block entities of this type inside a sub-level and reports each one's partner
 * sub-level id. {@code connectedCheck} gates coupled links and twist links; the optional weld
 * check set through {@link #welded} gates welded links. A kind with no weld notion simply never
 * calls {@link #welded}. The checks run on the live block entities each time, so a piece that
 * fails them drops its link.
 */
public final class BlockEntityCouplingProvider<T extends BlockEntity> implements CouplingProvider {
    private final Class<T> type;
    private final Function<T, UUID> partnerGetter;
    private final Predicate<T> connectedCheck;
    /**
     * Both stay null until set through welded or twist; null means this kind is not enrolled in
     * that collection.
     */
    private Predicate<T> weldedCheck;
    private BiFunction<ServerSubLevel, T, TwistLink> twistBuilder;

    public BlockEntityCouplingProvider(Class<T> type,
                                       Function<T, UUID> partnerGetter,
                                       Predicate<T> connectedCheck) {
        this.type = type;
        this.partnerGetter = partnerGetter;
        this.connectedCheck = connectedCheck;
    }

    /** Declares a weld notion, enrolling this kind in {@link CouplingProvider#collectWeldedSubLevels}. */
    public BlockEntityCouplingProvider<T> welded(Predicate<T> check) {
        // Returns this for chaining. A second call replaces the earlier check.
        this.weldedCheck = check;
        return this;
    }

    /**
     * Declares a twist emitter, enrolling this kind in {@link CouplingProvider#collectTwistLinks}.
     * The builder turns each connected block entity on this carriage into a link; null results are skipped.
     */
    public BlockEntityCouplingProvider<T> twist(BiFunction<ServerSubLevel, T, TwistLink> builder) {
        this.twistBuilder = builder;
        return this;
    }

    @Override
    public void collectTwistLinks(ServerLevel level, UUID subLevelId, Consumer<TwistLink> links) {
        // Without a twist builder, no twist links are emitted.
        if (twistBuilder == null) return;
        ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
        if (sub == null) return;
        for (T be : SubLevelBlocks.findAll(sub, type)) {
            if (!connectedCheck.test(be)) continue; // disconnected pieces emit no link
            TwistLink link = twistBuilder.apply(sub, be);
            if (link != null) links.accept(link);
        }
    }

    @Override
    public void collectCoupledSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours) {
        // Coupled neighbours are gated by the connected check only.
        collect(level, subLevelId, neighbours, connectedCheck);
    }

    @Override
    public void collectWeldedSubLevels(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours) {
        // Without a weld check, no welded neighbours are reported, rather than all of them.
        if (weldedCheck == null) return;
        collect(level, subLevelId, neighbours, weldedCheck);
    }

    private void collect(ServerLevel level, UUID subLevelId, Consumer<UUID> neighbours,
                         Predicate<T> gate) {
        // A sub-level id that cannot be resolved yields no neighbours.
        ServerSubLevel sub = SubLevelData.resolve(level, subLevelId);
        if (sub == null) return;
        for (T be : SubLevelBlocks.findAll(sub, type)) {
            if (!gate.test(be)) continue;
            UUID partner = partnerGetter.apply(be);
            // Unpaired pieces (null partner) and partners pointing back at this sub-level are
            // skipped, so a carriage never lists itself. Several pieces sharing one partner each
            // report it, so neighbours may see duplicates.
            if (partner != null && !subLevelId.equals(partner)) neighbours.accept(partner);
        }
    }
}
