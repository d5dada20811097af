// Stand-in for Create: com.simibubi.create.content.kinetics.RotationPropagator.
package com.simibubi.create.content.kinetics;

public class RotationPropagator {
}
