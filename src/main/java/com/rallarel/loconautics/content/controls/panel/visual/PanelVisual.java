/*
 * Draws a control panel's parts with Flywheel instances, keeping one PanelPartVisual per occupied
 * PanelSlot in an EnumMap. The constructor and each drawn frame call refresh. refresh compares the
 * current part in every slot with its cached visual and deletes or rebuilds any mismatch through
 * create. It then builds a pose from the block position, the panel or dashboard orientation and
 * the slot offset, and hands that pose to the part. A light change, a new block state or a
 * centering toggle makes the pass full, so every part re-places its static instances.
 */
package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelRenderer;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.rallarel.loconautics.content.controls.panelbutton.ButtonPart;
import com.rallarel.loconautics.content.controls.panelgauge.GaugeBlockEntity;
import com.rallarel.loconautics.content.controls.panellever.LeverPart;
import com.rallarel.loconautics.content.controls.panelswitch.SwitchPart;
import com.rallarel.loconautics.content.controls.panelvalve.ValvePart;
import com.rallarel.loconautics.content.dashboard.DashboardBlock;
import com.rallarel.loconautics.content.dashboard.DashboardRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;
import dev.ryanhcode.sable.Sable;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Control-panel block entity visual. Each part in a slot is its own
 * {@link PanelPartVisual sub-visual}, created and dropped as the layout
 * changes and re-posed every frame.
 */
public class PanelVisual extends AbstractBlockEntityVisual<PanelBlockEntity> implements SimpleDynamicVisual {

    /**
     * Kept because create passes it to every new part visual.
     */
    private final VisualizationContext context;
    /**
     * An entry exists only while its slot holds a part whose kind has a visual, so empty slots and
     * undrawable kinds have no entry.
     */
    private final Map<PanelSlot, PanelPartVisual> parts = new EnumMap<>(PanelSlot.class);
    /**
     * One reusable stack; refresh pushes and pops around every slot, so each slot's transform
     * starts from the same base.
     */
    private final PoseStack pose = new PoseStack();
    /**
     * State and centering seen on the previous refresh; a difference in either forces a full
     * update of every part.
     */
    private BlockState lastState;
    private boolean lastCentered;

    /** Packed light of the block, passed to every part instance. */
    private volatile int light;
    /**
     * Starts true so the first refresh, run from the constructor, is full and every instance is
     * placed and lit; updateLight sets it and refresh clears it.
     */
    private volatile boolean lightChanged = true;

    public PanelVisual(VisualizationContext context, PanelBlockEntity panel, float partialTick) {
        super(context, panel, partialTick);
        this.context = context;
        // Light is computed before refresh because refresh hands it to every part.
        this.light = computePackedLight();
        refresh(partialTick);
    }

    @Override
    public void beginFrame(DynamicVisual.Context ctx) {
        // If the block entity was removed, or its position now holds a different block entity, the
        // visual deletes itself instead of drawing stale parts.
        if (!blockEntity.isRemoved() && level.getBlockEntity(pos) == blockEntity) {
            // Panels on a Sable sub-level skip distance and frustum culling.
            boolean inSubLevel = Sable.HELPER.getContainingClient(blockEntity) != null;
            // A culled frame returns before refresh, so parts keep their last pose and a pending
            // light change stays flagged until the panel is next drawn.
            if (!inSubLevel && (doDistanceLimitThisFrame(ctx) || !isVisible(ctx.frustum()))) return;
            refresh(ctx.partialTick());
        } else {
            delete(); // block entity removed or replaced
        }
    }

    @Override
    public void updateLight(float partialTick) {
        // Only records the value; the next refresh consumes the flag and re-places every part with
        // this light.
        light = computePackedLight();
        lightChanged = true;
    }

    private void refresh(float partialTick) {
        BlockState state = blockEntity.getBlockState();
        boolean centered = blockEntity.isCentered();
        // full covers every slot, while slotFull below can become true for a single slot whose
        // visual was just rebuilt.
        boolean full = lightChanged || state != lastState || centered != lastCentered;
        lastState = state;
        lastCentered = centered;
        lightChanged = false;

        for (PanelSlot slot : PanelSlot.values()) {
            PanelPart part = blockEntity.getPart(slot);
            PanelPartVisual visual = parts.get(slot);
            boolean slotFull = full;
            if (part == null) {
                if (visual != null) {
                    visual.delete();
                    parts.remove(slot);
                }
                continue;
            }
            // matches compares the part's fixed appearance, so a change of kind, colour or options
            // discards the old instances, and the new ones need a full placement.
            if (visual == null || !visual.matches(part)) {
                if (visual != null) visual.delete();
                visual = create(part);
                // Dropping the entry means create is tried again for this slot on each later
                // refresh while the part stays.
                if (visual == null) {
                    // no visual for this part kind
                    parts.remove(slot);
                    continue;
                }
                parts.put(slot, visual);
                slotFull = true;
            }
            // block orientation first, then the slot's offset
            pose.pushPose();
            pose.translate(visualPos.getX(), visualPos.getY(), visualPos.getZ());

            // The orientation transform comes from DashboardRenderer or PanelRenderer, chosen by
            // block type, and is applied before the slot offset so the offset follows the panel's
            // facing.
            if (state.getBlock() instanceof DashboardBlock) {
                DashboardRenderer.placeBoard(pose, state);
            } else {
                PanelRenderer.placePanel(pose, state);
            }

            // Offsets are in model pixels. A centered panel puts its part at 4 px on X and Z,
            // which is 0.25 block. Otherwise a slot with modelX 8 lands at 8 / 16 = 0.5 block.
            double offsetX = centered ? 4 : slot.modelX;
            double offsetZ = centered ? 4 : slot.modelZ;
            pose.translate(offsetX / 16.0, 0, offsetZ / 16.0);
            // The part visuals shown push and pop their own transforms, leaving the stack as
            // handed in for the popPose below.
            visual.update(blockEntity, slot, pose, partialTick, light, slotFull);
            pose.popPose();
        }
    }

    @Nullable
    private PanelPartVisual create(PanelPart part) {
        // Chooses by the part's runtime type; gauges arrive as GaugeBlockEntity.Gauge.
        return switch (part) {
            case GaugeBlockEntity.Gauge gauge -> new GaugePartVisual(context, gauge);
            case LeverPart lever -> new LeverPartVisual(context, lever);
            case SwitchPart flip -> new SwitchPartVisual(context, flip);
            case ButtonPart button -> new ButtonPartVisual(context, button);
            case ValvePart valve -> new ValvePartVisual(context, valve);
            default -> null; // part kind without a Flywheel visual is not drawn
        };
    }

    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        // Gathers instances from every live part so the block-breaking overlay covers the parts
        // too.
        parts.values().forEach(visual -> visual.collectCrumbling(consumer));
    }

    @Override
    protected void _delete() {
        // Deletes every part's instances and empties the map, so no instance stays tied to this
        // visual.
        parts.values().forEach(PanelPartVisual::delete);
        parts.clear();
    }
}
