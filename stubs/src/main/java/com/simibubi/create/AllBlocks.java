// Stand-in for Create: com.simibubi.create.AllBlocks.
package com.simibubi.create;

public class AllBlocks {
}
