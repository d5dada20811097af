// Stand-in for Flywheel: dev.engine_room.flywheel.api.instance.Instance, one drawn copy of a model.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
    void delete();

    void setChanged();
}
