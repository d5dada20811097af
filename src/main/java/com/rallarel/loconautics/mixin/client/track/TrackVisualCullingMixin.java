package com.rallarel.loconautics.mixin.client.track;

import com.simibubi.create.content.trains.track.BezierConnection;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackVisual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Culls a track block entity's curve visuals as one unit against the frustum.
 *
 * <p>Each frame the combined bounds of the block entity's primary connections are tested. When they leave the frustum
 * the visuals are deleted; when they come back the connections are collected again.
 */
@Mixin(value = TrackVisual.class, remap = false)
public abstract class TrackVisualCullingMixin implements SimpleDynamicVisual {
  @Shadow @Final private List<?> visuals;
  @Shadow @Final protected TrackBlockEntity blockEntity;
  @Shadow @Final protected BlockPos pos;
  @Shadow @Final protected BlockPos visualPos;
  @Shadow public abstract void _delete();
  /**
   * This body never runs; Mixin binds calls to the target class's own method.
   */
  @Shadow private void collectConnections() {
    throw new AssertionError();
  }

  /** Whether the visuals are currently deleted by this culling. */
  @Unique
  private boolean loconautics$culled;
  /** Combined bounds of the primary connections, or null when there are none. */
  @Unique
  private AABB loconautics$bounds;
  /** Set when the connections may have changed, so the bounds are recomputed on the next frame. */
  @Unique
  private boolean loconautics$boundsDirty = true;

  /** Connections were rebuilt, so the bounds may have changed. */
  @Inject(method = "collectConnections", at = @At("TAIL"), remap = false)
  private void loconautics$markBoundsDirty(CallbackInfo ci) {
    // Rebuilding through beginFrame also lands here, so the bounds are recomputed on the frame
    // after every rebuild.
    loconautics$boundsDirty = true;
  }

  /** The visual was updated, so the bounds may have changed. */
  @Inject(method = "update", at = @At("HEAD"), remap = false)
  private void loconautics$markBoundsDirtyOnUpdate(float pt, CallbackInfo ci) {
    loconautics$boundsDirty = true;
  }

  /**
   * Implementing SimpleDynamicVisual makes Flywheel call this every frame.
   */
  public void beginFrame(DynamicVisual.Context ctx) {
    // Recompute the combined bounds of all primary connections only when marked dirty.
    if (loconautics$boundsDirty) {
      loconautics$boundsDirty = false;
      loconautics$bounds = null;
      for (BezierConnection bc : blockEntity.getConnections().values()) {
        if (!bc.isPrimary())
          continue;
        AABB b = bc.getBounds();
        // minmax forms the union, so one box covers every primary curve.
        loconautics$bounds = loconautics$bounds == null ? b : loconautics$bounds.minmax(b);
      }
    }

    AABB bounds = loconautics$bounds;
    // No primary connections: nothing to cull.
    if (bounds == null)
      return;

    // Shift the bounds by the offset between the block position and the visual position before testing.
    int roX = pos.getX() - visualPos.getX();
    int roY = pos.getY() - visualPos.getY();
    int roZ = pos.getZ() - visualPos.getZ();
    boolean visible = ctx.frustum().testAab(
        (float) (bounds.minX - roX), (float) (bounds.minY - roY), (float) (bounds.minZ - roZ),
        (float) (bounds.maxX - roX), (float) (bounds.maxY - roY), (float) (bounds.maxZ - roZ));

    if (visible) {
      // Rebuild only when the visuals were culled or are missing.
      if (loconautics$culled || visuals.isEmpty()) {
        collectConnections();
        loconautics$culled = false;
      }
    } else if (!loconautics$culled || !visuals.isEmpty()) {
      _delete();
      loconautics$culled = true;
    }
  }
}
