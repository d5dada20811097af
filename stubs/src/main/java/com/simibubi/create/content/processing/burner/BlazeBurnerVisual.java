// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerVisual.
package com.simibubi.create.content.processing.burner;

public class BlazeBurnerVisual {
}
