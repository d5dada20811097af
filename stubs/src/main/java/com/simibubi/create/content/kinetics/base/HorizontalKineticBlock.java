// Stand-in for Create: com.simibubi.create.content.kinetics.base.HorizontalKineticBlock.
package com.simibubi.create.content.kinetics.base;

public class HorizontalKineticBlock {
}
