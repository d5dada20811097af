// Stand-in for Minecraft client: net.minecraft.client.resources.model.Material.
package net.minecraft.client.resources.model;

public class Material {
}
