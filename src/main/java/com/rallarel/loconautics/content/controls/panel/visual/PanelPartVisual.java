package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.content.controls.panel.PanelBlockEntity;
import com.rallarel.loconautics.content.controls.panel.PanelPart;
import com.rallarel.loconautics.content.controls.panel.PanelSlot;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/// One part in one slot: the instances that draw it.
public abstract class PanelPartVisual {
    private final VisualizationContext context;
    /**
     * Holds every instance made by create(), so delete and crumbling reach all of them, including
     * hidden ones.
     */
    private final List<TransformedInstance> instances = new ArrayList<>();

    protected PanelPartVisual(VisualizationContext context) {
        this.context = context;
    }

    /**
     * @return Whether the live part still produces these models. Options decide which instances
     *         get built, so changing one needs a new visual.
     */
    public abstract boolean matches(PanelPart part);

    /// @param full Every slow input may have changed.
    public abstract void update(PanelBlockEntity panel, PanelSlot slot, PoseStack ms, float partialTick, int light, boolean full);

    /**
     * Subclasses must build instances through this method, or the instances escape delete().
     */
    protected TransformedInstance create(Model model) {
        var instance = this.context.instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
        this.instances.add(instance);
        return instance;
    }

    /// Writes pose and light together and marks the instance changed.
    protected static void place(TransformedInstance instance, PoseStack ms, int light) {
        // Pose, light and the changed mark are always written together, so no half-updated
        // instance is left.
        instance.setTransform(ms);
        instance.light(light);
        instance.setChanged();
    }

    /**
     * Hands every instance to the consumer, including a bulb glow hidden by a zero transform.
     */
    public void collectCrumbling(Consumer<Instance> consumer) {
        this.instances.forEach(consumer);
    }

    public void delete() {
        // The list is emptied afterwards, so a second delete() does nothing.
        this.instances.forEach(AbstractInstance::delete);
        this.instances.clear();
    }
}
