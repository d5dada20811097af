/*
 * Builds the damage source for a spray hit and picks its death-message translation key. The key
 * depends on the substance, a random roll and whether a shooter exists. When the message is shown,
 * the shooter's display name is passed as an extra argument only if the source still has an
 * entity.
 */
package com.rallarel.loconautics.content.hose.spray;

import com.rallarel.loconautics.LoconauticsConstants;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * 软管喷射产生的伤害源. 持枪者 (若有) 作为伤害的来源实体, 死亡文案按物质与持枪者选取.
 */
public final class HoseSprayDamage extends DamageSource {

    /** 物质. {@link #LAVA} 致死特写 {@code death.attack.loconautics.hose_spray.lava}. */
    public enum Substance {UNKNOWN, LAVA}

    /**
     * Resolved against the level's damage-type registry in of, so the data for this key must exist
     * there.
     */
    private static final ResourceKey<DamageType> TYPE =
            ResourceKey.create(Registries.DAMAGE_TYPE, LoconauticsConstants.id("hose_spray"));
    private static final String KEY = "death.attack.loconautics.hose_spray";

    /**
     * 5% chance per damage source built.
     */
    private static final float RARE_CHANCE = 0.05f;

    private final String key;

    private HoseSprayDamage(Holder<DamageType> type, @Nullable Entity attacker, String key) {
        // The direct entity is always null. The shooter, if any, becomes the causing entity that
        // getEntity returns.
        super(type, null, attacker);
        this.key = key;
    }

    /**
     * 构造伤害源: 死亡文案按物质选取, 小概率换成稀有文案, 否则有持枪者时换成带来源名的文案.
     *
     * @param attacker 持枪者, 可空. 非空时作为伤害的来源实体.
     */
    public static DamageSource of(ServerLevel level, Substance substance, @Nullable LivingEntity attacker) {
        // The rare suffix wins over the player suffix. For example, lava with a shooter gives
        // ".lava.rare" on a roll below 0.05 and ".lava.player" otherwise. With no shooter, the
        // result is ".lava.rare" or plain ".lava".
        String key = substance == Substance.LAVA ? KEY + ".lava" : KEY;
        if (level.random.nextFloat() < RARE_CHANCE) {
            key += ".rare";
        } else if (attacker != null) {
            key += ".player";
        }
        return new HoseSprayDamage(level.damageSources().source(TYPE).typeHolder(), attacker, key);
    }

    @Override
    public Component getLocalizedDeathMessage(LivingEntity victim) {
        Entity attacker = getEntity();
        // Without a causing entity, only the victim's name is passed, so a ".player" key would get
        // no second argument.
        if (attacker == null) {
            return Component.translatable(key, victim.getDisplayName());
        }
        return Component.translatable(key, victim.getDisplayName(), attacker.getDisplayName());
    }
}
