// Stand-in for Create: com.simibubi.create.foundation.block.connected.CTSpriteShiftEntry.
package com.simibubi.create.foundation.block.connected;

public class CTSpriteShiftEntry {
}
