// Stand-in for Minecraft: net.minecraft.core.particles.ItemParticleOption, a particle showing an item.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        this.type = type;
        // An empty stack is accepted, where Minecraft throws IllegalArgumentException.
        this.item = item.copy();
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
