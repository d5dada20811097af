// Stand-in for Flywheel: dev.engine_room.flywheel.api.material.Transparency.
package dev.engine_room.flywheel.api.material;

public class Transparency {
}
