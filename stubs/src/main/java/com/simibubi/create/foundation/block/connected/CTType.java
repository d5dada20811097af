// Stand-in for Create: com.simibubi.create.foundation.block.connected.CTType.
package com.simibubi.create.foundation.block.connected;

public interface CTType {
}
