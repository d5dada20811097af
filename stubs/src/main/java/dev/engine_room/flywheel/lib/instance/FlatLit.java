// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.FlatLit, an instance lit by one packed light value.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

public interface FlatLit extends Instance {
    FlatLit light(int packedLight);
}
