// Stand-in for Minecraft: net.minecraft.world.Containers.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Spilling items into a level. */
public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    /** Drops the stack near the point in item entities of random size, with a little random motion. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        double size = 0.25;
        double spread = 1.0 - size;
        double px = Math.floor(x) + level.random.nextDouble() * spread + size / 2;
        double py = Math.floor(y) + level.random.nextDouble() * spread;
        double pz = Math.floor(z) + level.random.nextDouble() * spread + size / 2;
        while (!stack.isEmpty()) {
            ItemEntity entity = new ItemEntity(level, px, py, pz, stack.split(level.random.nextInt(21) + 10));
            entity.setDeltaMovement(level.random.nextGaussian() * 0.05, level.random.nextGaussian() * 0.05 + 0.2,
                    level.random.nextGaussian() * 0.05);
            level.addFreshEntity(entity);
        }
    }
}
