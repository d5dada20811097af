// Stand-in for Minecraft client: net.minecraft.client.renderer.ShaderInstance.
package net.minecraft.client.renderer;

/** A compiled GL shader program; with no GL there is only its name. */
public class ShaderInstance {
    private final String name;

    public ShaderInstance(String name) {
        this.name = name;
    }
}
