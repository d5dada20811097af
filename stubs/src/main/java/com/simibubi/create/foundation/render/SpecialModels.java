// Stand-in for Create: com.simibubi.create.foundation.render.SpecialModels.
package com.simibubi.create.foundation.render;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.Models;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;

public class SpecialModels {
    /** The partial model for instancing (lighting is not computed here). */
    public static Model smoothLit(PartialModel partial) {
        return Models.partial(partial);
    }
}
