// Stand-in for Flywheel: dev.engine_room.flywheel.api.material.Transparency, how a material blends.
package dev.engine_room.flywheel.api.material;

public enum Transparency {
    OPAQUE, ADDITIVE, TRANSLUCENT
}
