// Stand-in for Create: com.simibubi.create.foundation.blockEntity.behaviour.CenteredSideValueBoxTransform.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class CenteredSideValueBoxTransform {
}
