// Stand-in for Flywheel: dev.engine_room.flywheel.api.material.Material.
package dev.engine_room.flywheel.api.material;

public class Material {
}
