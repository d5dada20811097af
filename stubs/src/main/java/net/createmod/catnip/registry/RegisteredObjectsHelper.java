// Stand-in for Catnip: net.createmod.catnip.registry.RegisteredObjectsHelper, looks up registry ids.
package net.createmod.catnip.registry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class RegisteredObjectsHelper {
    public static ResourceLocation getKeyOrThrow(Block block) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(block);
        if (key == null)
            throw new IllegalArgumentException("Could not get key for block " + block);
        return key;
    }
}
