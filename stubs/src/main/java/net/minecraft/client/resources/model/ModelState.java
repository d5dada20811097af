// Stand-in for Minecraft client: net.minecraft.client.resources.model.ModelState.
package net.minecraft.client.resources.model;

public class ModelState {
}
