// Stand-in for Sable: dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision.EntityMovementExtension.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

public class EntityMovementExtension {
}
