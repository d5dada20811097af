// Stand-in for Minecraft: net.minecraft.world.entity.LivingEntity.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;

/** An entity with health, held items, status effects and attributes. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private float yBodyRot;
    private float yHeadRot;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    /** Movement input: strafe (left positive) and forward. */
    public float xxa;
    public float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public abstract ItemStack getItemBySlot(EquipmentSlot slot);

    public abstract void setItemSlot(EquipmentSlot slot, ItemStack stack);

    public abstract HumanoidArm getMainArm();

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /** Effects count down each tick and leave when they run out. */
    @Override
    public void tick() {
        super.tick();
        activeEffects.values().removeIf(effect -> !effect.tick());
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        // Fixed at 20; Minecraft reads it from the max-health attribute.
        return 20.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    /** Loses the amount of health; at none left the entity is killed. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!super.hurt(source, amount) || health <= 0.0F) {
            return false;
        }
        setHealth(health - amount);
        if (health <= 0.0F) {
            // Minecraft runs its death handling and removes the body after a 20-tick death
            // animation; here the entity goes at once.
            remove(RemovalReason.KILLED);
        }
        return true;
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces an effect of the same kind outright; Minecraft merges with the existing one and
        // can refuse the new effect.
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public @Nullable AttributeInstance getAttribute(Holder<Attribute> attribute) {
        // Never null here, because a missing instance is made; Minecraft gives null for attributes
        // the entity type lacks.
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /** Plays the arm swing; there is no client to see it. */
    public void swing(InteractionHand hand, boolean updateSelf) {
    }

    public boolean onClimbable() {
        return false;
    }
}
