// Stand-in for Create: com.simibubi.create.content.kinetics.base.DirectionalKineticBlock.
package com.simibubi.create.content.kinetics.base;

public class DirectionalKineticBlock {
}
