// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer, a visual factory
// registered for one block entity type.
package dev.engine_room.flywheel.lib.visualization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class SimpleBlockEntityVisualizer<T extends BlockEntity> {
    static final Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> REGISTERED = new ConcurrentHashMap<>();

    private final Factory<T> factory;
    private final Predicate<T> skipVanillaRender;

    private SimpleBlockEntityVisualizer(Factory<T> factory, Predicate<T> skipVanillaRender) {
        this.factory = factory;
        this.skipVanillaRender = skipVanillaRender;
    }

    /** The visualizer registered for the block entity's type, if any. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> SimpleBlockEntityVisualizer<T> of(T blockEntity) {
        return (SimpleBlockEntityVisualizer<T>) REGISTERED.get(blockEntity.getType());
    }

    public AbstractBlockEntityVisual<?> createVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        return factory.create(ctx, blockEntity, partialTick);
    }

    public boolean skipVanillaRender(T blockEntity) {
        return skipVanillaRender.test(blockEntity);
    }

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) {
        return new Builder<>(type);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        AbstractBlockEntityVisual<?> create(VisualizationContext ctx, T blockEntity, float partialTick);
    }

    public static class Builder<T extends BlockEntity> {
        private final BlockEntityType<T> type;
        private Factory<T> factory;
        /**
         * Defaults to false here, so the vanilla renderer keeps drawing unless told otherwise,
         * while Flywheel's builder defaults to skipping it.
         */
        private Predicate<T> skipVanillaRender = be -> false;

        private Builder(BlockEntityType<T> type) {
            this.type = type;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> skipVanillaRender(Predicate<T> skipVanillaRender) {
            this.skipVanillaRender = skipVanillaRender;
            return this;
        }

        public SimpleBlockEntityVisualizer<T> apply() {
            if (factory == null)
                throw new IllegalStateException("A visual factory must be set");
            SimpleBlockEntityVisualizer<T> visualizer = new SimpleBlockEntityVisualizer<>(factory, skipVanillaRender);
            // Kept in a static map here, while Flywheel registers the visualizer with its
            // visualizer registry for the type.
            REGISTERED.put(type, visualizer);
            return visualizer;
        }
    }
}
