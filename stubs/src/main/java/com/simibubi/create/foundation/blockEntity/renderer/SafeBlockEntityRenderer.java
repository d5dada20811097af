// Stand-in for Create: com.simibubi.create.foundation.blockEntity.renderer.SafeBlockEntityRenderer.
package com.simibubi.create.foundation.blockEntity.renderer;

public class SafeBlockEntityRenderer<T> {
}
