// Stand-in for Create: com.simibubi.create.content.kinetics.base.BlockBreakingKineticBlockEntity.
package com.simibubi.create.content.kinetics.base;

public class BlockBreakingKineticBlockEntity {
}
