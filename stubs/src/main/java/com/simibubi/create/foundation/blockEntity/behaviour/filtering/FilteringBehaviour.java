// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.filtering.FilteringBehaviour.
package com.simibubi.create.foundation.blockEntity.behaviour.filtering;

public class FilteringBehaviour {
}
