// Stand-in for Create: com.simibubi.create.foundation.block.ProperWaterloggedBlock.
package com.simibubi.create.foundation.block;

public class ProperWaterloggedBlock {
}
