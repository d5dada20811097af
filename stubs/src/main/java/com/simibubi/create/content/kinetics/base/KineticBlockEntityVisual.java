// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntityVisual.
package com.simibubi.create.content.kinetics.base;

public class KineticBlockEntityVisual<T> {
}
