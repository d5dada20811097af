// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageType.
package net.minecraft.world.damagesource;

/** A kind of damage, read from the damage type registry: its message id and the exhaustion it causes. */
public record DamageType(String msgId, float exhaustion) {
}
