// Stand-in for Create: com.simibubi.create.foundation.block.connected.CTTypeRegistry.
package com.simibubi.create.foundation.block.connected;

public class CTTypeRegistry {
}
