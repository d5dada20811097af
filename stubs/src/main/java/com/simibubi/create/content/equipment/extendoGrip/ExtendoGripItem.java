// Stand-in for Create: com.simibubi.create.content.equipment.extendoGrip.ExtendoGripItem.
package com.simibubi.create.content.equipment.extendoGrip;

import com.simibubi.create.Create;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** The extendo grip: held, it adds block reach through an attribute modifier with a fixed id. */
public class ExtendoGripItem extends Item {
    /**
     * In this stub this is a plain record rather than an attribute modifier as in Create, so by
     * itself it changes no reach.
     */
    public static final RangeModifier singleRangeAttributeModifier =
        new RangeModifier(Create.asResource("single_range_attribute_modifier"), 3);

    public ExtendoGripItem(Properties properties) {
        super(properties);
    }

    /** The reach modifier: its id and how many blocks it adds. */
    public record RangeModifier(ResourceLocation id, double amount) {
    }
}
