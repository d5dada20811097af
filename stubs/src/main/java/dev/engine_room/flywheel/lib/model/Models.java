// Stand-in for Flywheel: dev.engine_room.flywheel.lib.model.Models.
package dev.engine_room.flywheel.lib.model;

public class Models {
}
