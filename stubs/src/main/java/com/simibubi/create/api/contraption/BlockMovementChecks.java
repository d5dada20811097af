// Stand-in for Create: com.simibubi.create.api.contraption.BlockMovementChecks.
package com.simibubi.create.api.contraption;

public class BlockMovementChecks {
}
