// Stand-in for Sable: dev.ryanhcode.sable.physics.impl.rapier.rope.RapierRopeHandle, a rope's id in its scene.
package dev.ryanhcode.sable.physics.impl.rapier.rope;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;

public record RapierRopeHandle(long handle) implements RopeHandle {
}
