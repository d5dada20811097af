// Stand-in for Minecraft: net.minecraft.world.effect.MobEffect.
package net.minecraft.world.effect;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/** A kind of status effect; instant ones act once when applied. */
public class MobEffect {
    private final int color;
    private final boolean instant;

    protected MobEffect(int color, boolean instant) {
        this.color = color;
        this.instant = instant;
    }

    public boolean isInstantenous() {
        return instant;
    }

    /** One application of the effect at the amplifier; the base effect does nothing by itself. */
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public void applyInstantenousEffect(@Nullable Entity source, @Nullable Entity indirectSource, LivingEntity entity,
            int amplifier, double health) {
        applyEffectTick(entity, amplifier);
    }
}
