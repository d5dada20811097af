// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

public class ScrollOptionBehaviour<T> {
}
