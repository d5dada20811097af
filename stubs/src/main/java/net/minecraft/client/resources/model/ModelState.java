// Stand-in for Minecraft client: net.minecraft.client.resources.model.ModelState.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

/** The rotation a model is baked with. */
public interface ModelState {
    default Transformation getRotation() {
        return new Transformation(null);
    }
}
