// Stand-in for Create: com.simibubi.create.foundation.blockEntity.renderer.SmartBlockEntityRenderer.
package com.simibubi.create.foundation.blockEntity.renderer;

public class SmartBlockEntityRenderer<T> {
}
