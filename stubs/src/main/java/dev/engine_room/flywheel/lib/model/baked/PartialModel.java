// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.baked.PartialModel.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
}
