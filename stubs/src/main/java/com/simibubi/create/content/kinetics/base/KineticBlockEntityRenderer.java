// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer.
package com.simibubi.create.content.kinetics.base;

public class KineticBlockEntityRenderer<T> {
}
