/*
 * Declares the sprite shift entries used by the mod's rendering. Each comes from SpriteShifter.get
 * with an original and a target texture id under the mod namespace. The entries are created when
 * the class initializes, which init() forces.
 */
package com.rallarel.loconautics.client;

import com.rallarel.loconautics.LoconauticsConstants;

import net.createmod.catnip.render.SpriteShiftEntry;
import net.createmod.catnip.render.SpriteShifter;

public class LoconauticsSpriteShifts {
    /**
     * Only the winch coil pairs two different textures, its base and a scroll texture. Every other
     * entry passes the same atlas id twice, so its target sprite is the original sprite itself.
     */
    public static final SpriteShiftEntry
            STEEL_CABLE_WINCH_COIL = SpriteShifter.get(LoconauticsConstants.id("block/steelcable/winch_coil"), LoconauticsConstants.id("block/steelcable/winch_coil_scroll")),
            LOCOMOTIVE_GAUGE = SpriteShifter.get(LoconauticsConstants.id("block/controls/gauge_atlas"), LoconauticsConstants.id("block/controls/gauge_atlas")),
            VALVE = SpriteShifter.get(LoconauticsConstants.id("block/controls/valve_atlas"), LoconauticsConstants.id("block/controls/valve_atlas")),
            BODY = SpriteShifter.get(LoconauticsConstants.id("block/controls/body_atlas"), LoconauticsConstants.id("block/controls/body_atlas")),
            SLIM_BODY = SpriteShifter.get(LoconauticsConstants.id("block/controls/slim_body_atlas"), LoconauticsConstants.id("block/controls/slim_body_atlas")),
            BIG_BODY = SpriteShifter.get(LoconauticsConstants.id("block/controls/big_body_atlas"), LoconauticsConstants.id("block/controls/big_body_atlas")),
            BIG_BUTTON = SpriteShifter.get(LoconauticsConstants.id("block/controls/big_button_atlas"), LoconauticsConstants.id("block/controls/big_button_atlas")),
            GAUGE_BUTTON = SpriteShifter.get(LoconauticsConstants.id("block/controls/button_atlas"), LoconauticsConstants.id("block/controls/button_atlas")),
            GAUGE_LEVER = SpriteShifter.get(LoconauticsConstants.id("block/controls/lever_atlas"), LoconauticsConstants.id("block/controls/lever_atlas")),
            GAUGE_SWITCH = SpriteShifter.get(LoconauticsConstants.id("block/controls/switch_atlas"), LoconauticsConstants.id("block/controls/switch_atlas"));




    /**
     * Has no body; calling it triggers class initialization, so every entry above is created by
     * then.
     */
    public static void init() {
    }
}
