// Stand-in for Create: com.simibubi.create.AllPartialModels.
package com.simibubi.create;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

/** Create's extra block models the mod draws. */
public class AllPartialModels {
    public static final PartialModel SHAFT = PartialModel.of(Create.asResource("block/shaft"));
    public static final PartialModel SHAFT_HALF = PartialModel.of(Create.asResource("block/shaft_half"));
    public static final PartialModel ROLLER_WHEEL = PartialModel.of(Create.asResource("block/mechanical_roller/wheel"));
    public static final PartialModel ROLLER_FRAME = PartialModel.of(Create.asResource("block/mechanical_roller/frame"));
    public static final PartialModel TRAIN_HAT = PartialModel.of(Create.asResource("entity/train_hat"));
    public static final PartialModel WHISTLE_MOUTH_LARGE = PartialModel.of(Create.asResource("block/steam_whistle/large_mouth"));
    public static final PartialModel WHISTLE_MOUTH_MEDIUM = PartialModel.of(Create.asResource("block/steam_whistle/medium_mouth"));
    public static final PartialModel WHISTLE_MOUTH_SMALL = PartialModel.of(Create.asResource("block/steam_whistle/small_mouth"));
}
