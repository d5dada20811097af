// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

public interface INamedIconOptions {
}
