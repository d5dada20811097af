// Stand-in for Create: com.simibubi.create.foundation.render.AllInstanceTypes.
package com.simibubi.create.foundation.render;

import com.simibubi.create.content.kinetics.base.RotatingInstance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public class AllInstanceTypes {
    public static final InstanceType<RotatingInstance> ROTATING = RotatingInstance::new;
}
