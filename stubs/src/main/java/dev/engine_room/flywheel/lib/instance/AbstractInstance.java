// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.AbstractInstance, an instance that knows whether it
// changed or was deleted.
package dev.engine_room.flywheel.lib.instance;

import dev.engine_room.flywheel.api.instance.Instance;

public abstract class AbstractInstance implements Instance {
    protected boolean changed;
    protected boolean deleted;

    @Override
    public void setChanged() {
        // Only sets a flag here, whereas Flywheel's instance passes changes and deletion on to its
        // handle.
        changed = true;
    }

    @Override
    public void delete() {
        deleted = true;
    }
}
