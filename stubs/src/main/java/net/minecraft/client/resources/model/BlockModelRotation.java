// Stand-in for Minecraft client: net.minecraft.client.resources.model.BlockModelRotation.
package net.minecraft.client.resources.model;

import com.mojang.math.Transformation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A blockstate model rotation: x degrees about X, then y degrees about Y (both clockwise seen from the positive axis). */
public enum BlockModelRotation implements ModelState {
    /**
     * Only one of the game's sixteen x and y rotations is defined here.
     */
    X0_Y90(0, 90);

    private final Transformation transformation;

    BlockModelRotation(int x, int y) {
        Quaternionf rotation = new Quaternionf().rotateYXZ((float) Math.toRadians(-y), (float) Math.toRadians(-x), 0.0F);
        this.transformation = new Transformation(new Matrix4f().rotation(rotation));
    }

    @Override
    public Transformation getRotation() {
        return transformation;
    }
}
