// Stand-in for Flywheel: dev.engine_room.flywheel.lib.instance.FlatLit.
package dev.engine_room.flywheel.lib.instance;

public class FlatLit {
}
