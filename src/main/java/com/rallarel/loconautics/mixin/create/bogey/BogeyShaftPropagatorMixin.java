package com.rallarel.loconautics.mixin.create.bogey;

import com.rallarel.loconautics.content.bearingaxle.BogeyShaft;
import com.simibubi.create.content.kinetics.RotationPropagator;
import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code RotationPropagator.getPotentialNeighbourLocations} (and its speed modifier) stop at
 * one block, so rotation dies right at the bogey. When a bogey sits in line, we also let the
 * propagation reach the block on its far side.
 */
@Mixin(value = RotationPropagator.class, remap = false)
public abstract class BogeyShaftPropagatorMixin {

    /**
     * Adds the block two steps away when the bogey in between passes the shaft, or when an
     * empty or shafted middle block still holds a stale link to it.
     */
    @Inject(method = "getPotentialNeighbourLocations", at = @At("RETURN"), cancellable = true)
    private static void loconautics$reachPastBogey(KineticBlockEntity be, CallbackInfoReturnable<List<BlockPos>> cir) {
        Level level = be.getLevel();
        // Without a level nothing can be checked, so the original neighbour list stands.
        if (level == null) return;

        // Stays null unless a far block qualifies, so the common case returns Create's list
        // untouched. Once something is added, the list is copied rather than changed in place.
        List<BlockPos> extended = null;
        for (Direction dir : Direction.values()) {
            BlockPos mid = be.getBlockPos().relative(dir);
            BlockPos far = mid.relative(dir);
            // Far blocks in unloaded chunks are skipped, so no state is read there.
            if (!level.isLoaded(far)) continue;
            // a passing bogey conducts; an empty or shafted spot only keeps an existing link
            BlockState midState = level.getBlockState(mid);
            boolean linked = BogeyShaft.passes(level, mid, dir)
                    || ((midState.isAir() || midState.hasProperty(BogeyShaft.SHAFTED)) && BogeyShaft.staleLink(be, far, level));
            if (linked) {
                if (extended == null) extended = new ArrayList<>(cir.getReturnValue());
                extended.add(far);
            }
        }
        // The result is replaced only when at least one far block was added.
        if (extended != null) cir.setReturnValue(extended);
    }

    /**
     * Calls Create's private getAxisModifier. The body runs only if the invoker was not applied.
     */
    @Invoker("getAxisModifier")
    static float loconautics$axisModifier(KineticBlockEntity be, Direction direction) { throw new AssertionError(); }

    /**
     * Supplies the speed modifier between two machines two blocks apart with a bogey in between.
     */
    @Inject(method = "getRotationSpeedModifier", at = @At("HEAD"), cancellable = true)
    private static void loconautics$throughBogey(KineticBlockEntity from, KineticBlockEntity to,
                                                CallbackInfoReturnable<Float> cir) {
        Level level = from.getLevel();
        BlockPos diff = to.getBlockPos().subtract(from.getBlockPos());
        // Only pairs exactly two steps apart along one axis qualify. A diff of (0,0,2) maps to
        // SOUTH and equals SOUTH times 2. A diff of (1,0,2) also maps to SOUTH but fails the
        // check.
        Direction dir = Direction.getNearest(diff.getX(), diff.getY(), diff.getZ());
        if (level == null || !diff.equals(dir.getNormal().multiply(2))) return;
        // only bridge the gap through a bogey that passes the shaft
        if (!BogeyShaft.passes(level, from.getBlockPos().relative(dir), dir)) return;
        // two rotate blocks with shafts facing each other across the gap
        if (from.getBlockState().getBlock() instanceof IRotate fromRotate
                && to.getBlockState().getBlock() instanceof IRotate toRotate
                && fromRotate.hasShaftTowards(level, from.getBlockPos(), from.getBlockState(), dir)
                && toRotate.hasShaftTowards(level, to.getBlockPos(), to.getBlockState(), dir.getOpposite())) {
            // The modifier is from's axis modifier divided by to's. With 1 on the sending side and
            // 2 on the receiving side, the result is 0.5. A zero on the receiving side stays zero
            // instead of being divided by.
            float toSide = loconautics$axisModifier(to, dir.getOpposite());
            if (toSide != 0) toSide = 1f / toSide;
            cir.setReturnValue(loconautics$axisModifier(from, dir) * toSide);
        }
    }

}
