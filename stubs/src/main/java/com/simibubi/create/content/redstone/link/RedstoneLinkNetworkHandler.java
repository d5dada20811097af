// Stand-in for Create: com.simibubi.create.content.redstone.link.RedstoneLinkNetworkHandler.
package com.simibubi.create.content.redstone.link;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.createmod.catnip.data.Couple;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelAccessor;

/** Groups redstone link ends by level and frequency pair; receivers get the strongest transmitter in range. */
public class RedstoneLinkNetworkHandler {
    /**
     * The range is fixed here, whereas Create reads the link range from its server config, where
     * this value is the default.
     */
    public static final int RANGE = 256;
    private final Map<LevelAccessor, Map<Couple<Frequency>, Set<IRedstoneLinkable>>> connections = new HashMap<>();

    public Set<IRedstoneLinkable> getNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        return connections.computeIfAbsent(world, w -> new HashMap<>())
            .computeIfAbsent(actor.getNetworkKey(), k -> new LinkedHashSet<>());
    }

    public void addToNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        getNetworkOf(world, actor).add(actor);
        updateNetworkOf(world, actor);
    }

    public void removeFromNetwork(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        network.remove(actor);
        updateNetworkOf(world, actor);
    }

    /** Recomputes what every listener on the actor's frequency receives. */
    public void updateNetworkOf(LevelAccessor world, IRedstoneLinkable actor) {
        Set<IRedstoneLinkable> network = getNetworkOf(world, actor);
        network.removeIf(link -> !link.isAlive());
        for (IRedstoneLinkable listener : network) {
            if (!listener.isListening())
                continue;
            int power = 0;
            for (IRedstoneLinkable other : network)
                if (other != listener && !other.isListening() && withinRange(listener, other))
                    power = Math.max(power, other.getTransmittedStrength());
            listener.setReceivedStrength(power);
        }
    }

    public static boolean withinRange(IRedstoneLinkable from, IRedstoneLinkable to) {
        if (from == to)
            return true;
        return from.getLocation().closerThan(to.getLocation(), RANGE);
    }

    /** One half of a link frequency: an item kind (empty for none). */
    public static class Frequency {
        public static final Frequency EMPTY = new Frequency(ItemStack.EMPTY);
        private final Item item;

        private Frequency(ItemStack stack) {
            this.item = stack.isEmpty() ? Items.AIR : stack.getItem();
        }

        public static Frequency of(ItemStack stack) {
            return stack.isEmpty() ? EMPTY : new Frequency(stack);
        }

        public ItemStack getStack() {
            return new ItemStack(item);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Frequency f && Objects.equals(f.item, item);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(item);
        }
    }
}
