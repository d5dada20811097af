// Stand-in for Create: com.simibubi.create.content.fluids.transfer.GenericItemFilling.
package com.simibubi.create.content.fluids.transfer;

public class GenericItemFilling {
}
