// Stand-in for Minecraft: net.minecraft.world.item.alchemy.PotionContents.
package net.minecraft.world.item.alchemy;

import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;

/** The effects a potion carries. */
public record PotionContents(List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(List.of());

    /**
     * Only the custom effects; Minecraft also yields those of the base potion.
     */
    public Iterable<MobEffectInstance> getAllEffects() {
        return customEffects;
    }
}
