// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.TransformedInstance.
package dev.engine_room.flywheel.lib.instance;

public class TransformedInstance {
}
