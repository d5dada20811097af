package com.rallarel.loconautics.content.controls.panel;

/** Shared screen geometry for panel part menus. */
public final class PanelPartLayout {
    /** Window frame size. */
    public static final int WINDOW_W = 339, WINDOW_H = 193;

    /** Player inventory origin. */
    public static final int INV_X = 81, INV_Y = 197;

    /** Ghost item slot positions. */
    public static final int GHOST_ONE_X = 282, GHOST_TWO_X = 300, GHOST_Y = 30;

    /**
     * This class holds constants only and is never instantiated.
     */
    private PanelPartLayout() {}
}
