// Stand-in for Create: com.simibubi.create.content.kinetics.base.KineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

public class KineticBlockEntity {
}
