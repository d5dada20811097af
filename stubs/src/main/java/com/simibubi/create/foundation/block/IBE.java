// Stand-in for Create: com.simibubi.create.foundation.block.IBE.
package com.simibubi.create.foundation.block;

public interface IBE<T> {
}
