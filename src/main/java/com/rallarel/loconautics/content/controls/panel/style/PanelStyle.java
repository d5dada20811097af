package com.rallarel.loconautics.content.controls.panel.style;

import org.jetbrains.annotations.Nullable;

/// One visual variant of a part.
///
/// The default style has no kit. A style that swaps the shape names a
/// [ModelKit] holding its replacement models.
public record PanelStyle(String id, @Nullable PanelStyle.ModelKit kit, boolean options) {

    /**
     * A style built without the flag takes options.
     */
    public PanelStyle(String id, @Nullable ModelKit kit) {
        this(id, kit, true);
    }

    @Nullable
    public ModelKit kit() {
        return kit;
    }

    /// Replacement models for a style, keyed by name.
    public record ModelKit(String name, int knobStrideX, int knobStrideY, boolean base) {
    }
}
