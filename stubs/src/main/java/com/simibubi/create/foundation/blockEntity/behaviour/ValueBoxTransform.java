// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueBoxTransform {
}
