// Stand-in for Simulated: dev.simulated_team.simulated.content.blocks.plunger_launcher.PlungerLauncherBlockEntity, fires a plunger that sticks in the first block it meets and reels its line in.
package dev.simulated_team.simulated.content.blocks.plunger_launcher;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class PlungerLauncherBlockEntity extends SmartBlockEntity {
    /** How far a plunger flies, in blocks. */
    private static final double RANGE = 32.0;
    /** Steps of the flight at which blocks are looked for. */
    private static final double STEP = 0.125;
    /** Line reeled in each tick while the launcher is unpowered. */
    private static final double REEL_SPEED = 0.5;
    /** The line is never reeled shorter than this. */
    private static final double MIN_LINE = 1.0;

    @Nullable
    private LaunchedPlungerEntity plunger;

    public PlungerLauncherBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public void tick() {
        super.tick();
        if (this.plunger == null) return;
        if (this.plunger.isRemoved()) {
            this.plunger = null;
            return;
        }
        if (!this.getBlockState().getValue(BlockStateProperties.POWERED))
            this.plunger.setLineLength(Math.max(MIN_LINE, this.plunger.getLineLength() - REEL_SPEED));
    }

    /** Shoots a plunger out of the front face; it sticks in the first block, of the world or of a body, on its way. */
    public void fire() {
        if (!(this.level instanceof ServerLevel level) || this.plunger != null && !this.plunger.isRemoved()) return;
        Direction facing = this.getBlockState().getValue(BlockStateProperties.FACING);
        SubLevel own = Sable.HELPER.getContaining(this);
        Vec3 start = Sable.HELPER.projectOutOfSubLevel(level, this.getBlockPos().getCenter());
        Vector3d dir = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        if (own != null) own.logicalPose().orientation().transform(dir);
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        for (double d = 0.5 + STEP; d <= RANGE; d += STEP) {
            Vector3d world = new Vector3d(start.x, start.y, start.z).fma(d, dir);
            if (this.solid(level, BlockPos.containing(world.x, world.y, world.z))) {
                this.launch(level, new Vec3(world.x, world.y, world.z), d);
                return;
            }
            for (ServerSubLevel sub : container == null ? List.<ServerSubLevel>of() : container.getAllSubLevels()) {
                if (sub == own) continue;
                Vector3d local = sub.logicalPose().transformPositionInverse(world, new Vector3d());
                BlockPos pos = BlockPos.containing(local.x, local.y, local.z);
                if (sub.getPlot().getBoundingBox().contains(pos.getX(), pos.getY(), pos.getZ()) && this.solid(level, pos)) {
                    this.launch(level, new Vec3(local.x, local.y, local.z), d);
                    return;
                }
            }
        }
    }

    private boolean solid(ServerLevel level, BlockPos pos) {
        return !pos.equals(this.getBlockPos()) && !level.getBlockState(pos).isAir();
    }

    /** The plunger sticks at the point (in the world, or in the plot of the body it hit), with the line it flew out. */
    private void launch(ServerLevel level, Vec3 at, double line) {
        this.plunger = new LaunchedPlungerEntity(level, this.getBlockPos(), line);
        this.plunger.setPos(at.x, at.y, at.z);
        level.addFreshEntity(this.plunger);
    }
}
