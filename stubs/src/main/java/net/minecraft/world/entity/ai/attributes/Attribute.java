// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.Attribute.
package net.minecraft.world.entity.ai.attributes;

/** A numeric trait of living entities, such as reach, with its default value. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    /**
     * Values are never clamped here, unlike Minecraft's ranged attributes.
     */
    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() {
        return defaultValue;
    }
}
