// Stand-in for Flywheel: dev.engine_room.flywheel.api.instance.Instance.
package dev.engine_room.flywheel.api.instance;

public interface Instance {
}
