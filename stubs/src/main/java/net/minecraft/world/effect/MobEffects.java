// Stand-in for Minecraft: net.minecraft.world.effect.MobEffects.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla effects the mod names, registered in the effect registry under the minecraft namespace. */
public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = register("slowness", new MobEffect(9154528, false));
    public static final Holder<MobEffect> CONFUSION = register("nausea", new MobEffect(5578058, false));
    public static final Holder<MobEffect> POISON = register("poison", new MobEffect(8889187, false));
    public static final Holder<MobEffect> GLOWING = register("glowing", new MobEffect(9740385, false));

    /** Loads this class, so the effects are in the registry from the start. */
    public static Holder<MobEffect> bootstrap(Registry<MobEffect> registry) {
        return MOVEMENT_SLOWDOWN;
    }

    private static Holder<MobEffect> register(String id, MobEffect effect) {
        return BuiltInRegistries.MOB_EFFECT.add(ResourceLocation.withDefaultNamespace(id), effect);
    }
}
