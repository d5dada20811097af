package com.rallarel.loconautics.mixin.client.track;

import com.rallarel.loconautics.client.SignalEdgePreview;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackGraphVisualizer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Create's signal edge group debug overlay with {@link SignalEdgePreview}.
 */
@Mixin(value = TrackGraphVisualizer.class, remap = false)
public abstract class TrackGraphVisualizerMixin {
  /**
   * Hands the graph to the preview and skips Create's own drawing.
   */
  @Inject(method = "visualiseSignalEdgeGroups", at = @At("HEAD"), cancellable = true)
  private static void loconautics$inWorldSpace(TrackGraph graph, CallbackInfo ci) {
    // The preview receives the graph before Create's drawing is skipped, so it sees every graph
    // the overlay would have drawn.
    SignalEdgePreview.show(graph);
    // Without the cancel, Create's own overlay is drawn as well as the preview.
    ci.cancel();
  }
}
