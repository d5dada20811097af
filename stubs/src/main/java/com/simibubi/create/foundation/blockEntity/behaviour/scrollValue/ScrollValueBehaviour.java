// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollValueBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour.scrollValue;

public class ScrollValueBehaviour {
}
