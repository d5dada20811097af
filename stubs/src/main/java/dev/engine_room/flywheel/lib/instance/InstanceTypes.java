// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.InstanceTypes, the built-in instance kinds.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.InstanceType;

public class InstanceTypes {
    public static final InstanceType<TransformedInstance> TRANSFORMED = TransformedInstance::new;
}
