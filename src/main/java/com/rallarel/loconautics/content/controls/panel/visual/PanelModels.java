package com.rallarel.loconautics.content.controls.panel.visual;

import com.rallarel.loconautics.client.LoconauticsPartialModels;
import com.rallarel.loconautics.client.LoconauticsSpriteShifts;

import dev.engine_room.flywheel.api.model.Model;

/**
 * The panel's shared part models.
 */
public final class PanelModels {
    private PanelModels() {
    }

    public static Model plate() {
        return ShiftedModels.plain(LoconauticsPartialModels.PLATE);
    }

    /// The lever's narrower plate.
    public static Model slimPlate() {
        return ShiftedModels.plain(LoconauticsPartialModels.SLIM_PLATE);
    }

    /**
     * Body colours sit one 14-unit cell over, wrapping within four cells.
     */
    public static Model body(int body) {
        // Body 0 gives offset 14, body 2 gives 42, and body 3 wraps to 0.
        return ShiftedModels.shifted(LoconauticsPartialModels.BODY, LoconauticsSpriteShifts.BODY, 14 * ((body + 1) % 4), 0);
    }

    /// The larger counterpart to {@link #body(int)}.
    public static Model bigBody(int body) {
        return ShiftedModels.shifted(LoconauticsPartialModels.BIG_BODY, LoconauticsSpriteShifts.BIG_BODY, 14 * ((body + 1) % 4), 0);
    }

    /**
     * Same offsets as body(int), taken from the slim sprite sheet.
     */
    public static Model slimBody(int body) {
        return ShiftedModels.shifted(LoconauticsPartialModels.SLIM_BODY, LoconauticsSpriteShifts.SLIM_BODY, 14 * ((body + 1) % 4), 0);
    }
}
