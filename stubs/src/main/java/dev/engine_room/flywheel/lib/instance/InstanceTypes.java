// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.InstanceTypes.
package dev.engine_room.flywheel.lib.instance;

public class InstanceTypes {
}
