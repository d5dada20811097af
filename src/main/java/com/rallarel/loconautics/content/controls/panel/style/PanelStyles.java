/*
 * Builds the four part style sets and records each option's bit position as a constant. Options
 * are registered while the fields initialize, in declaration order, so plate is bit 0 and light is
 * bit 1 in every set, and glass is bit 2 for buttons and switches. The static block then adds
 * styles in the order that sets their indexes, with "default" at 0.
 */
package com.rallarel.loconautics.content.controls.panel.style;

/// The registered styles and options of every panel part kind.
public final class PanelStyles {

    public static final PanelStyleSet LEVER = new PanelStyleSet("lever");
    public static final PanelStyleSet SWITCH = new PanelStyleSet("switch");
    public static final PanelStyleSet GAUGE = new PanelStyleSet("gauge");
    public static final PanelStyleSet BUTTON = new PanelStyleSet("button");

    /**
     * Each constant is a bit index within its own set, for use with isOn and toggle.
     */
    public static final int GAUGE_PLATE = GAUGE.registerOption("plate", true);
    public static final int GAUGE_LIGHT = GAUGE.registerOption("light", false);
    public static final int BUTTON_PLATE = BUTTON.registerOption("plate", true);
    public static final int BUTTON_LIGHT = BUTTON.registerOption("light", false);
    public static final int BUTTON_GLASS = BUTTON.registerOption("glass", false);
    public static final int LEVER_PLATE = LEVER.registerOption("plate", true);
    public static final int LEVER_LIGHT = LEVER.registerOption("light", false);
    public static final int SWITCH_PLATE = SWITCH.registerOption("plate", true);
    public static final int SWITCH_LIGHT = SWITCH.registerOption("light", false);
    public static final int SWITCH_GLASS = SWITCH.registerOption("glass", false);

    static {
        // "default" is registered first in every set, so it takes index 0, where clamping sends
        // negative indexes.
        LEVER.register("default", null);
        // "ball" becomes lever style 1, with a model kit that keeps the base.
        LEVER.register("ball", new PanelStyle.ModelKit("ball", 5, 3, true));
        SWITCH.register("default", null);
        GAUGE.register("default", null);
        BUTTON.register("default", null);
        /// Big buttons take no options.
        BUTTON.register("big", new PanelStyle.ModelKit("big", 12, 6, false), false);
    }

    /**
     * Only static holders, so no instances are made.
     */
    private PanelStyles() {
    }

}
