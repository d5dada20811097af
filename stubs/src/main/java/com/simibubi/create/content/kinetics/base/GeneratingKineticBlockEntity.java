// Stand-in for Create: com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

public class GeneratingKineticBlockEntity {
}
