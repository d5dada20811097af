// Stand-in for Create: com.simibubi.create.content.fluids.transfer.GenericItemEmptying.
package com.simibubi.create.content.fluids.transfer;

public class GenericItemEmptying {
}
