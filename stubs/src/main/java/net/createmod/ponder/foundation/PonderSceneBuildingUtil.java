// Stand-in for Ponder: net.createmod.ponder.foundation.PonderSceneBuildingUtil, plain positions, selections and
// vectors in scene space.
package net.createmod.ponder.foundation;

import java.util.LinkedHashSet;
import java.util.Set;

import net.createmod.ponder.api.scene.PositionUtil;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.api.scene.SelectionUtil;
import net.createmod.ponder.api.scene.VectorUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class PonderSceneBuildingUtil implements SceneBuildingUtil, PositionUtil, SelectionUtil, VectorUtil {
    @Override
    public PositionUtil grid() {
        return this;
    }

    @Override
    public SelectionUtil select() {
        return this;
    }

    @Override
    public VectorUtil vector() {
        return this;
    }

    @Override
    public BlockPos at(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    @Override
    public Selection everywhere() {
        return new Selection(Set.of(), true);
    }

    @Override
    public Selection position(BlockPos pos) {
        return new Selection(Set.of(pos.immutable()), false);
    }

    @Override
    public Selection position(int x, int y, int z) {
        return position(at(x, y, z));
    }

    @Override
    public Selection fromTo(BlockPos from, BlockPos to) {
        return fromTo(from.getX(), from.getY(), from.getZ(), to.getX(), to.getY(), to.getZ());
    }

    @Override
    public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
        Set<BlockPos> positions = new LinkedHashSet<>();
        for (int i = Math.min(x, x2); i <= Math.max(x, x2); i++)
            for (int j = Math.min(y, y2); j <= Math.max(y, y2); j++)
                for (int k = Math.min(z, z2); k <= Math.max(z, z2); k++)
                    positions.add(new BlockPos(i, j, k));
        return new Selection(positions, false);
    }

    @Override
    public Vec3 of(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    @Override
    public Vec3 centerOf(BlockPos pos) {
        return centerOf(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public Vec3 centerOf(int x, int y, int z) {
        return new Vec3(x + .5, y + .5, z + .5);
    }

    @Override
    public Vec3 topOf(BlockPos pos) {
        return new Vec3(pos.getX() + .5, pos.getY() + 1, pos.getZ() + .5);
    }

    @Override
    public Vec3 blockSurface(BlockPos pos, Direction face) {
        return new Vec3(pos.getX() + .5 + face.getStepX() * .5, pos.getY() + .5 + face.getStepY() * .5,
            pos.getZ() + .5 + face.getStepZ() * .5);
    }
}
