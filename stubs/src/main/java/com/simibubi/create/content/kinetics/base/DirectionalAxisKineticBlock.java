// Stand-in for Create: com.simibubi.create.content.kinetics.base.DirectionalAxisKineticBlock.
package com.simibubi.create.content.kinetics.base;

public class DirectionalAxisKineticBlock {
}
