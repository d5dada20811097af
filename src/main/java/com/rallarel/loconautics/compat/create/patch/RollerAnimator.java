package com.rallarel.loconautics.compat.create.patch;

import com.rallarel.loconautics.trainphysics.state.SableTrainClientRegistry;
import com.rallarel.loconautics.trainphysics.visual.BogeyWheelAnimator;
import com.simibubi.create.content.contraptions.actors.roller.RollerBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Vector3d;

/**
 * Spins the drum of a Create roller that rides a moving sub-level, driven by the sub-level's
 * motion (or the train's speed when known) and only while there is ground under it.
 */
@OnlyIn(Dist.CLIENT)
public final class RollerAnimator {

  private RollerAnimator() {
  }

  /**
   * Weak keys let rollers that are no longer referenced drop out. Iteration must hold the map's
   * lock, as tickAll does.
   */
  private static final Map<RollerBlockEntity, double[]> SPIN =
      Collections.synchronizedMap(new WeakHashMap<>());

  /**
   * The fraction of the gap to the target rate closed each tick. Example: from 0 toward 100, the
   * rate goes 30, then 51, then 65.7.
   */
  private static final double SMOOTHING = 0.30;
  /** How far under the hub (world units) the ground test samples. */
  private static final double DRUM_DROP = 2.0;
  /** Drum rotation per unit of forward motion, scaled per second. */
  private static final double DEG_PER_SEC = -1000.0;

  /** Drives every tracked drum and drops entries whose sub-level is gone. */
  public static void tickAll() {
    // Required because a synchronizedMap does not lock its own iteration.
    synchronized (SPIN) {
      SPIN.entrySet().removeIf(e -> {
        RollerBlockEntity roller = e.getKey();
        ClientSubLevel sub = Sable.HELPER.getContainingClient(roller);
        if (sub == null) {
          // No longer on a sub-level: stop the drum and forget it.
          roller.setAnimatedSpeed(0);
          return true;
        }
        tick(roller, sub, e.getValue());
        return false;
      });
    }
  }

  /** Starts tracking a roller that sits on a sub-level. */
  public static void frame(RollerBlockEntity roller) {
    ClientSubLevel sub = Sable.HELPER.getContainingClient(roller);
    if (sub == null) {
      return;
    }
    // { angle, rate }
    SPIN.putIfAbsent(roller, new double[] {0.0, 0.0});
  }

  /** The drum's current angle in degrees, or null if it is not tracked. */
  public static Float angle(RollerBlockEntity roller, float partialTicks) {
    double[] spin = SPIN.get(roller);
    if (spin == null) {
      return null;
    }
    // spin[1] is degrees per tick, so partialTicks interpolates between ticks.
    return (float) ((spin[0] + spin[1] * partialTicks) % 360.0);
  }

  /** Advances a drum's angle and eases its rate toward the target. */
  private static void tick(RollerBlockEntity roller, ClientSubLevel sub, double[] spin) {
    BlockState state = roller.getBlockState();
    if (!state.hasProperty(HorizontalDirectionalBlock.FACING)) {
      roller.setAnimatedSpeed(0.0F);
      return;
    }

    BlockPos pos = roller.getBlockPos();

    // Where the drum hub sits in world space now, and a step ago.
    Vector3d local = new Vector3d(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
    Vector3d worldPos = sub.logicalPose().transformPosition(local, new Vector3d());
    Vector3d lastWorldPos = sub.lastPose().transformPosition(local, new Vector3d());

    Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
    Vector3d worldFacing = new Vector3d(facing.getStepX(), 0.0D, facing.getStepZ());
    sub.logicalPose().transformNormal(worldFacing, worldFacing);

    // The drum only turns when there is ground under it.
    boolean onGround =
        BogeyWheelAnimator.isGroundedAt(sub.getLevel(), worldPos.x, worldPos.y - DRUM_DROP, worldPos.z);
    // Signed distance the hub moved along the roller's facing since the last pose.
    double movement = worldPos.sub(lastWorldPos, new Vector3d()).dot(worldFacing);

    // Prefer the train's speed when it is on the rails, keeping the direction of the measured motion.
    SableTrainClientRegistry.TrainMarker marker = SableTrainClientRegistry.get(sub.getUniqueId());
    // On rails, the magnitude comes from the train's speed and the sign from the measured motion.
    // When the roller has not moved, the sign of the previous rate is kept.
    double md = marker == null || marker.derailed()
        ? movement
        : Math.copySign(Math.abs(marker.speed()), movement == 0.0 ? spin[1] : movement);

    // Degrees per tick: md times -1000, divided by 20. Example: md 0.2 gives -10 degrees per tick.
    double targetRate = onGround ? md * DEG_PER_SEC / 20.0 : 0.0;
    spin[1] += (targetRate - spin[1]) * SMOOTHING;
    // Java's % keeps the sign, so the angle stays between -360 and 360.
    spin[0] = (spin[0] + spin[1]) % 360.0;
    roller.setAnimatedSpeed((float) (spin[1] * 20.0));
  }
}
