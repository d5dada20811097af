// Stand-in for Create: com.simibubi.create.api.schematic.nbt.PartialSafeNBT.
package com.simibubi.create.api.schematic.nbt;

/**
 * Create declares writeSafe here; this stub is empty.
 */
public interface PartialSafeNBT {
}
