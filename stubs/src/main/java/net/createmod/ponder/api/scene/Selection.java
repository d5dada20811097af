// Stand-in for Ponder: net.createmod.ponder.api.scene.Selection, a set of block positions in a scene, or all of them.
package net.createmod.ponder.api.scene;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

public class Selection implements Predicate<BlockPos> {
    private final Set<BlockPos> positions;
    private final boolean everywhere;

    public Selection(Set<BlockPos> positions, boolean everywhere) {
        this.positions = Collections.unmodifiableSet(new LinkedHashSet<>(positions));
        this.everywhere = everywhere;
    }

    public Selection add(Selection other) {
        Set<BlockPos> all = new LinkedHashSet<>(positions);
        all.addAll(other.positions);
        return new Selection(all, everywhere || other.everywhere);
    }

    @Override
    public boolean test(BlockPos pos) {
        return everywhere || positions.contains(pos);
    }

    /** The listed positions; a selection of everywhere lists none, as it has no bounds. */
    public Set<BlockPos> positions() {
        return positions;
    }
}
