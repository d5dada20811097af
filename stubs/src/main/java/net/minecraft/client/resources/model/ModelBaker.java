// Stand-in for Minecraft client: net.minecraft.client.resources.model.ModelBaker.
package net.minecraft.client.resources.model;

public class ModelBaker {
}
