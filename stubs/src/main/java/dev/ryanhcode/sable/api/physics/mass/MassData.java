// Stand-in for Sable: dev.ryanhcode.sable.api.physics.mass.MassData.
package dev.ryanhcode.sable.api.physics.mass;

public class MassData {
}
