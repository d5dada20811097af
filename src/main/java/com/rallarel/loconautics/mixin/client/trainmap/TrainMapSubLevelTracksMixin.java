package com.rallarel.loconautics.mixin.client.trainmap;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.rallarel.loconautics.client.trainmap.SubLevelTrackPainter;
import com.rallarel.loconautics.trainphysics.rail.RailSeams;
import com.simibubi.create.compat.trainmap.TrainMapManager;
import com.simibubi.create.compat.trainmap.TrainMapRenderer;
import com.simibubi.create.content.trains.graph.TrackEdge;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Paints sub-level track onto the train map through {@link SubLevelTrackPainter}, and keeps Create's own map drawing
 * away from nodes and edges in the plot grid.
 */
@Mixin(value = TrainMapManager.class, remap = false)
public abstract class TrainMapSubLevelTracksMixin {

  /**
   * Mixin binds this to Create's own redrawAll; the body never runs.
   */
  @Shadow
  public static void redrawAll(net.minecraft.resources.ResourceKey<Level> dimension) {
    throw new AssertionError();
  }

  /** Redraws the map when the painter reports that it needs a redraw. */
  @Inject(method = "tick(Lnet/minecraft/resources/ResourceKey;)V", at = @At("HEAD"))
  private static void loconautics$redrawWhenBodiesMove(net.minecraft.resources.ResourceKey<Level> dimension,
      CallbackInfo ci) {
    // Checked at the start of the tick, so a pending redraw happens before the rest of the tick
    // runs.
    if (SubLevelTrackPainter.needsRedraw())
      redrawAll(dimension);
  }

  /** Paints the sub-level track just before the renderer finishes drawing. */
  @Inject(method = "redrawAll", at = @At(value = "INVOKE", target = "Lcom/simibubi/create/compat/trainmap/TrainMapRenderer;finishDrawing()V"))
  private static void loconautics$paintSubLevelTracks(net.minecraft.resources.ResourceKey<Level> dimension, CallbackInfo ci) {
    // Painting before finishDrawing puts the sub-level track into the same finished image as
    // Create's track.
    SubLevelTrackPainter.paint(TrainMapRenderer.INSTANCE, dimension);
  }

  /**
   * Leaves out nodes in the plot grid when Create renders the graph's nodes; the painter draws those instead.
   */
  @WrapOperation(method = "renderPhase",
      at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/graph/TrackGraph;getNodes()Ljava/util/Set;"))
  private static Set<TrackNodeLocation> loconautics$skipSubLevelNodes(
      TrackGraph graph, Operation<Set<TrackNodeLocation>> original) {
    // A new set is built, so the graph's own node set is never changed.
    Set<TrackNodeLocation> kept = new HashSet<>();
    for (TrackNodeLocation location : original.call(graph)) {
      if (!RailSeams.inPlotGrid(location))
        kept.add(location);
    }
    // With no nodes in the plot grid this holds every node.
    return kept;
  }

  /**
   * Leaves out edges leading to a node in the plot grid when Create renders the map. Only the rendering sees the
   * filtered map; the graph itself is unchanged.
   */
  @WrapOperation(method = "renderPhase",
      at = @At(value = "INVOKE", target = "Lcom/simibubi/create/content/trains/graph/TrackGraph;getConnectionsFrom(Lcom/simibubi/create/content/trains/graph/TrackNode;)Ljava/util/Map;"))
  private static Map<TrackNode, TrackEdge> loconautics$skipSeamEdges(
      TrackGraph graph, TrackNode node, Operation<Map<TrackNode, TrackEdge>> original) {
    // An edge is dropped only when the node it leads to is in the plot grid; the node it starts
    // from isn't checked here.
    Map<TrackNode, TrackEdge> connections = original.call(graph, node);
    // Passed through as is, so Create sees the same null it would have seen.
    if (connections == null)
      return null;
    // Insertion order isn't kept; entries come out in HashMap order.
    Map<TrackNode, TrackEdge> kept = new java.util.HashMap<>();
    for (Map.Entry<TrackNode, TrackEdge> entry : connections.entrySet()) {
      if (!RailSeams.inPlotGrid(entry.getKey().getLocation()))
        kept.put(entry.getKey(), entry.getValue());
    }
    // Nothing removed: hand back the graph's own map.
    return kept.size() == connections.size() ? connections : kept;
  }
}
