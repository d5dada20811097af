// Stand-in for Flywheel: dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual, the base of a block entity's visual.
package dev.engine_room.flywheel.lib.visual;

import java.util.function.Consumer;

import org.joml.FrustumIntersection;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visual.SectionTrackedVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.FlatLit;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> implements SectionTrackedVisual {
    protected final VisualizationContext visualizationContext;
    protected final Level level;
    protected final T blockEntity;
    protected final BlockPos pos;
    /**
     * Equal to pos here, while Flywheel subtracts the render origin, so its visual position
     * differs from the block position.
     */
    protected final BlockPos visualPos;
    protected final BlockState blockState;
    protected SectionTrackedVisual.SectionCollector lightSections;
    private boolean deleted;

    public AbstractBlockEntityVisual(VisualizationContext ctx, T blockEntity, float partialTick) {
        this.visualizationContext = ctx;
        this.level = blockEntity.getLevel();
        this.blockEntity = blockEntity;
        this.pos = blockEntity.getBlockPos();
        this.visualPos = pos;
        this.blockState = blockEntity.getBlockState();
    }

    public InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    public BlockPos getVisualPosition() {
        return visualPos;
    }

    @Override
    public void setSectionCollector(SectionTrackedVisual.SectionCollector collector) {
        this.lightSections = collector;
        collector.sections(LongSet.of(SectionPos.asLong(pos)));
    }

    protected int computePackedLight() {
        return LevelRenderer.getLightColor(level, pos);
    }

    protected void relight(FlatLit... instances) {
        int light = computePackedLight();
        for (FlatLit instance : instances) {
            if (instance != null) {
                instance.light(light);
                instance.setChanged();
            }
        }
    }

    public boolean isVisible(FrustumIntersection frustum) {
        float x = visualPos.getX(), y = visualPos.getY(), z = visualPos.getZ();
        return frustum.testAab(x, y, z, x + 1, y + 1, z + 1);
    }

    /** No distance limit is kept here: every frame is drawn in full. */
    public boolean doDistanceLimitThisFrame(DynamicVisual.Context ctx) {
        return false;
    }

    public void update(float partialTick) {
    }

    public void updateLight(float partialTick) {
    }

    public abstract void collectCrumblingInstances(Consumer<Instance> consumer);

    protected abstract void _delete();

    public final void delete() {
        if (deleted)
            return;
        _delete();
        deleted = true;
    }
}
