// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.SimpleModel.
package dev.engine_room.flywheel.lib.model;

public class SimpleModel {
}
