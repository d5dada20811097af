// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerRenderer.
package com.simibubi.create.content.processing.burner;

public class BlazeBurnerRenderer {
}
