// Stand-in for Flywheel: dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl, the visuals of a client
// level's block entities; instances are recorded in their instancers, nothing is uploaded.
package dev.engine_room.flywheel.impl.visualization;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualManager;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

public class VisualizationManagerImpl implements VisualizationManager {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();

    private final InstancerProvider instancers = new InstancerProvider();
    private final VisualizationContext context = () -> instancers;
    private final Map<BlockEntity, AbstractBlockEntityVisual<?>> visuals = new LinkedHashMap<>();
    private final VisualManager<BlockEntity> blockEntities = new VisualManager<>() {
        @Override
        public void queueAdd(BlockEntity blockEntity) {
            // Builds the visual at once, with a partial tick of 0, where Flywheel only queues the
            // block entity and creates its visual later, during a frame.
            SimpleBlockEntityVisualizer<BlockEntity> visualizer = SimpleBlockEntityVisualizer.of(blockEntity);
            if (visualizer != null && !visuals.containsKey(blockEntity)) {
                AbstractBlockEntityVisual<?> visual = visualizer.createVisual(context, blockEntity, 0);
                // The visual is lit once here and is never given a section collector, whereas
                // Flywheel gives a section-tracked visual a collector and relights it when those
                // sections change.
                visual.updateLight(0);
                visuals.put(blockEntity, visual);
            }
        }

        @Override
        public void queueRemove(BlockEntity blockEntity) {
            AbstractBlockEntityVisual<?> visual = visuals.remove(blockEntity);
            if (visual != null) visual.delete();
        }
    };

    /** The manager of a client level; none for a server level. */
    public static VisualizationManagerImpl get(LevelAccessor level) {
        if (level == null || !level.isClientSide()) return null;
        synchronized (MANAGERS) {
            return MANAGERS.computeIfAbsent(level, l -> new VisualizationManagerImpl());
        }
    }

    @Override
    public VisualManager<BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** Whether the block entity's visual draws all its renderer would, so the renderer is skipped. */
    public boolean skipsVanillaRender(BlockEntity blockEntity) {
        SimpleBlockEntityVisualizer<BlockEntity> visualizer = SimpleBlockEntityVisualizer.of(blockEntity);
        return visualizer != null && visualizer.skipVanillaRender(blockEntity);
    }

    /**
     * One frame: the block entities near the camera get their visuals, those of removed block
     * entities are deleted, and each dynamic visual updates for the frame. Each near block entity
     * comes with the view-projection of the space its position is in (the world's, or a sub-level
     * plot's), so its visual tests its own position against the frustum; any other visual is tested
     * in the world's, viewProjection.
     */
    public void beginFrame(Map<BlockEntity, Matrix4f> near, float partialTick, Matrix4f viewProjection) {
        near.keySet().forEach(blockEntities::queueAdd);
        for (BlockEntity gone : visuals.keySet().stream().filter(BlockEntity::isRemoved).toList()) {
            blockEntities.queueRemove(gone);
        }
        Map<Matrix4f, DynamicVisual.Context> frames = new IdentityHashMap<>();
        for (Map.Entry<BlockEntity, AbstractBlockEntityVisual<?>> entry : List.copyOf(visuals.entrySet())) {
            if (!(entry.getValue() instanceof SimpleDynamicVisual dynamic)) continue;
            Matrix4f space = near.getOrDefault(entry.getKey(), viewProjection);
            dynamic.beginFrame(frames.computeIfAbsent(space, matrix -> frame(partialTick, new FrustumIntersection(matrix))));
        }
    }

    private static DynamicVisual.Context frame(float partialTick, FrustumIntersection frustum) {
        return new DynamicVisual.Context() {
            @Override
            public float partialTick() {
                return partialTick;
            }

            @Override
            public FrustumIntersection frustum() {
                return frustum;
            }
        };
    }
}
