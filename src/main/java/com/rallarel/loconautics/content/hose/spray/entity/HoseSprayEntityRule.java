/*
 * Parses one entity rule from JSON: a list of type matchers plus a single action for mob effect,
 * damage or ignition. It tests a struck entity against the matchers, where any match passes. A
 * rule with an unknown effect, or with no action field, still parses, but its action does nothing.
 */
package com.rallarel.loconautics.content.hose.spray.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallarel.loconautics.LoconauticsConstants;
import com.rallarel.loconautics.content.hose.spray.HoseSprayDamage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * 喷射作用于实体的一条规则 (数据包文件的 {@code entities.rules} 一项).<p>
 * {@code match} 为空表示规则对任意实体成立.
 *
 * @param match  实体类型匹配器 (空 = 任意实体)
 * @param action 作用, attacker 可空
 */
public record HoseSprayEntityRule(List<Predicate<EntityType<?>>> match, Action action) {

    /**
     * Called with the spray power and the resolved shooter. None of the actions built here read
     * the power.
     */
    public interface Action {
        void apply(ServerLevel level, Entity entity, float power, @Nullable LivingEntity attacker);
    }

    /**
     * Any one predicate passing is enough. An empty list accepts every entity.
     */
    public boolean matches(Entity entity) {
        if (this.match.isEmpty()) return true;
        for (Predicate<EntityType<?>> p : this.match) {
            if (p.test(entity.getType())) return true;
        }
        return false;
    }

    // ---- 数据文件解析 ----

    /** 条目: {@code "namespace:id"} 单类型, {@code "#namespace:tag"} 类型标签. 未知类型记日志, 该条目不匹配任何类型. */
    public static Predicate<EntityType<?>> matcher(String s) {
        // Entries starting with '#' are read as entity-type tags and checked through each type's
        // built-in registry holder.
        if (s.startsWith("#")) {
            TagKey<EntityType<?>> tag = TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.parse(s.substring(1)));
            return type -> type.builtInRegistryHolder().is(tag);
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(s)).orElse(null);
        if (type == null) {
            LoconauticsConstants.LOGGER.error("[HoseSpray] unknown entity type {}", s);
        }
        // For an unknown id, type is null, so this predicate rejects every real type rather than
        // failing.
        return t -> t == type;
    }

    public static List<Predicate<EntityType<?>>> matchers(JsonArray arr) {
        List<Predicate<EntityType<?>>> out = new ArrayList<>();
        // A null array gives an empty list, so a rule without "match" applies to every entity.
        if (arr == null) return out;
        for (JsonElement e : arr) out.add(matcher(e.getAsString()));
        return out;
    }

    /**
     * 规则 JSON 的作用字段: {@code mob_effect}+{@code duration}+{@code amplifier} 套状态,
     * {@code damage} 造伤, {@code ignite} 秒数挂火. 一条规则只做一件.
     */
    public static HoseSprayEntityRule fromJson(JsonObject o) {
        // Every branch below carries this match list, including the no-op ones.
        List<Predicate<EntityType<?>>> match = matchers(o.has("match") ? o.getAsJsonArray("match") : null);
        // Only one action is built, checked in the order mob_effect, damage, ignite. The later
        // fields are ignored once an earlier one is found.
        if (o.has("mob_effect")) {
            ResourceLocation id = ResourceLocation.parse(o.get("mob_effect").getAsString());
            // Defaults to 200 ticks (10 seconds) at amplifier 0.
            int dur = o.has("duration") ? o.get("duration").getAsInt() : 200;
            int amp = o.has("amplifier") ? o.get("amplifier").getAsInt() : 0;
            Holder.Reference<MobEffect> holder = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, id)).orElse(null);
            if (holder == null) {
                LoconauticsConstants.LOGGER.error("[HoseSpray] unknown mob_effect {}", id);
                // An unknown effect still yields a rule, but one whose action does nothing.
                return new HoseSprayEntityRule(match, (l, e, p, who) -> {});
            }
            Action action = (level, entity, power, attacker) -> {
                // Entities that are not living are skipped.
                if (entity instanceof LivingEntity living) {
                    living.addEffect(new MobEffectInstance(holder, dur, amp));
                }
            };
            return new HoseSprayEntityRule(match, action);
        }
        if (o.has("damage")) {
            float amount = o.get("damage").getAsFloat();
            // Always uses the UNKNOWN substance, so the death message never takes the lava key.
            Action action = (level, entity, power, attacker) -> entity.hurt(
                    HoseSprayDamage.of(level, HoseSprayDamage.Substance.UNKNOWN, attacker), amount);
            return new HoseSprayEntityRule(match, action);
        }
        if (o.has("ignite")) {
            float seconds = o.get("ignite").getAsFloat();
            // Seconds become ticks: 2.5 gives 50. The call sets the fire timer rather than adding
            // to it.
            Action action = (level, entity, power, attacker) -> entity.setRemainingFireTicks((int) (seconds * 20));
            return new HoseSprayEntityRule(match, action);
        }
        // With none of the three fields present, the rule matches as declared but does nothing.
        return new HoseSprayEntityRule(match, (l, e, p, who) -> {});
    }
}
