// Stand-in for Create: com.simibubi.create.content.processing.burner.BlazeBurnerBlockEntity.
package com.simibubi.create.content.processing.burner;

public class BlazeBurnerBlockEntity {
}
