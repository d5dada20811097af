// Stand-in for Simulated: dev.simulated_team.simulated.content.entities.launched_plunger.LaunchedPlungerEntity, a plunger on a line that pulls the body it sticks to.
package dev.simulated_team.simulated.content.entities.launched_plunger;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.force.ForceTotal;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.index.SimEntityTypes;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public class LaunchedPlungerEntity extends Entity {
    /** Pull of a taut line for each block it is stretched past its length, in newtons. */
    private static final double LINE_STIFFNESS = 20000.0;

    static {
        SableEventPlatform.INSTANCE.onPhysicsTick(LaunchedPlungerEntity::tickPlungers);
    }

    /** The launcher the line runs back to, in the world or in a body's plot. */
    @Nullable
    private BlockPos launcherPos;
    private double lineLength;

    public LaunchedPlungerEntity(EntityType<? extends LaunchedPlungerEntity> type, Level level) {
        super(type, level);
    }

    /** Shot from the launcher at launcherPos, paying out lineLength blocks of line. */
    public LaunchedPlungerEntity(Level level, BlockPos launcherPos, double lineLength) {
        this(SimEntityTypes.LAUNCHED_PLUNGER.get(), level);
        this.launcherPos = launcherPos.immutable();
        this.lineLength = lineLength;
    }

    /** Blocks of line paid out; pulled taut past it. */
    public double getLineLength() {
        return this.lineLength;
    }

    /** The launcher reels the line in (or lets it out). */
    public void setLineLength(double lineLength) {
        this.lineLength = lineLength;
    }

    /** Each physics step, every plunger stuck in a body's plot pulls on it. */
    private static void tickPlungers(SubLevelPhysicsSystem system, Double timeStep) {
        for (Entity entity : system.getLevel().getAllEntities()) {
            if (entity instanceof LaunchedPlungerEntity plunger && !plunger.isRemoved()
                    && Sable.HELPER.getContaining(plunger) instanceof ServerSubLevel stuckIn) {
                RigidBodyHandle handle = RigidBodyHandle.of(stuckIn);
                if (handle != null) plunger.physicsTick(stuckIn, handle, timeStep);
            }
        }
    }

    /** A taut line pulls the body the plunger sticks in toward the launcher, and the launcher's body back the other way. */
    public void physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        if (this.launcherPos == null) return;
        Vector3d plungerLocal = new Vector3d(this.getX(), this.getY(), this.getZ());
        Vector3d launcherLocal = new Vector3d(this.launcherPos.getX() + 0.5, this.launcherPos.getY() + 0.5, this.launcherPos.getZ() + 0.5);
        SubLevel launcherBody = Sable.HELPER.getContaining(subLevel.getLevel(), this.launcherPos);
        ServerSubLevel otherSubLevel = launcherBody instanceof ServerSubLevel ? (ServerSubLevel) launcherBody : null;
        Vector3d line = otherSubLevel == null ? new Vector3d(launcherLocal) : otherSubLevel.logicalPose().transformPosition(launcherLocal, new Vector3d());
        line.sub(subLevel.logicalPose().transformPosition(plungerLocal, new Vector3d()));
        double stretch = line.length() - this.lineLength;
        if (stretch <= 0) return;
        Vector3d impulse = line.normalize().mul(LINE_STIFFNESS * stretch * timeStep);
        ForceTotal forces = new ForceTotal();
        forces.applyImpulseAtPoint(subLevel.getMassTracker(), plungerLocal, subLevel.logicalPose().orientation().transformInverse(impulse, new Vector3d()));
        handle.applyForcesAndReset(forces);
        RigidBodyHandle otherHandle = otherSubLevel == null ? null : RigidBodyHandle.of(otherSubLevel);
        if (otherHandle != null) {
            ForceTotal back = new ForceTotal();
            back.applyImpulseAtPoint(otherSubLevel.getMassTracker(), launcherLocal,
                    otherSubLevel.logicalPose().orientation().transformInverse(impulse.negate(new Vector3d()), new Vector3d()));
            otherHandle.applyForcesAndReset(back);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        this.launcherPos = NbtUtils.readBlockPos(tag, "Launcher").orElse(null);
        this.lineLength = tag.getDouble("LineLength");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.launcherPos != null) tag.put("Launcher", NbtUtils.writeBlockPos(this.launcherPos));
        tag.putDouble("LineLength", this.lineLength);
    }
}
