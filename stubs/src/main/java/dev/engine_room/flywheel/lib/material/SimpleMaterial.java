// Stand-in for Flywheel: dev.engine_room.flywheel.lib.material.SimpleMaterial.
package dev.engine_room.flywheel.lib.material;

public class SimpleMaterial {
}
