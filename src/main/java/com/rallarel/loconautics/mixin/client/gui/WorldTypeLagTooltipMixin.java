/*
 * Swaps the tooltip of the world-type cycle button for an info message while the locomotive_ready
 * preset is selected. Because the target is AbstractWidget, the check runs on every setTooltip
 * call of every widget, and only matching cycle buttons are changed.
 */
package com.rallarel.loconautics.mixin.client.gui;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.presets.WorldPreset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Show an info tooltip for the locomotive_ready preset on the world-type cycle button.
 */
@Mixin(AbstractWidget.class)
public abstract class WorldTypeLagTooltipMixin {

    /**
     * World preset key built from the mod namespace and "locomotive_ready", matched against the
     * button's current entry.
     */
    @Unique
    private static final ResourceKey<WorldPreset>
        LOCOMOTIVE_READY = ResourceKey.create(
                Registries.WORLD_PRESET,
                LoconauticsConstants.id("locomotive_ready"));

    // Replace the tooltip passed to setTooltip while the locomotive_ready preset is selected.
    @ModifyVariable(method = "setTooltip", at = @At("HEAD"), argsOnly = true)
    private Tooltip loconautics$lagWarning(
            Tooltip tooltip) {
        // The cast through Object lets the mixin class test its own runtime type; the preset null
        // check is needed before calling is().
        if ((Object) this instanceof CycleButton<?> btn
                && btn.getValue() instanceof WorldCreationUiState.WorldTypeEntry entry
                && entry.preset() != null
                && entry.preset().is(LOCOMOTIVE_READY)) {
            // Returned value replaces the setTooltip argument before the method body runs, so any
            // tooltip passed in is dropped.
            return Tooltip.create(
                    Component.translatable(
                            "generator.loconautics.locomotive_ready.info"));
        }
        // Any other widget or preset keeps the tooltip it was given.
        return tooltip;
    }
}
