// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.AbstractInstance.
package dev.engine_room.flywheel.lib.instance;

public class AbstractInstance {
}
