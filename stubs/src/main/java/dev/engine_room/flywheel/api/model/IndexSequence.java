// Stand-in for Flywheel: dev.engine_room.flywheel.api.model.IndexSequence, the order a mesh's vertices are drawn in.
package dev.engine_room.flywheel.api.model;

public interface IndexSequence {
}
