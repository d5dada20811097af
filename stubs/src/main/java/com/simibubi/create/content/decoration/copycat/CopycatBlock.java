// Stand-in for Create: com.simibubi.create.content.decoration.copycat.CopycatBlock.
package com.simibubi.create.content.decoration.copycat;

public class CopycatBlock {
}
