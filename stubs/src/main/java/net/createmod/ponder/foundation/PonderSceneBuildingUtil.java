// Stand-in for Ponder: the positions, selections and vectors a story board is handed, in scene space.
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
        // test accepts every position, but positions() is empty, so steps that loop over positions
        // (modifyBlocks, restoreBlocks, hideSection) touch nothing. Ponder's everywhere covers the
        // scene's whole bounds.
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
        Set<BlockPos> positions = new LinkedHashSet<>();
        BlockPos.betweenClosed(from, to).forEach(pos -> positions.add(pos.immutable()));
        return new Selection(positions, false);
    }

    @Override
    public Selection fromTo(int x, int y, int z, int x2, int y2, int z2) {
        return fromTo(at(x, y, z), at(x2, y2, z2));
    }

    @Override
    public Vec3 of(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    @Override
    public Vec3 centerOf(BlockPos pos) {
        return Vec3.atCenterOf(pos);
    }

    @Override
    public Vec3 centerOf(int x, int y, int z) {
        return centerOf(at(x, y, z));
    }

    @Override
    public Vec3 topOf(BlockPos pos) {
        return blockSurface(pos, Direction.UP);
    }

    @Override
    public Vec3 blockSurface(BlockPos pos, Direction face) {
        return centerOf(pos).add(face.getNormal().getX() * .5, face.getNormal().getY() * .5, face.getNormal().getZ() * .5);
    }
}
