// Stand-in for Minecraft client: net.minecraft.client.multiplayer.ClientLevel.
package net.minecraft.client.multiplayer;

import java.util.function.BooleanSupplier;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The client's copy of a level: a plain client-side level, filled by the same calls as the server's. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, DimensionType dimensionType) {
        super(dimension, registryAccess, dimensionType, true);
    }

    /** The client's tick of its blocks and entities, then of the sub-levels it was sent. */
    @Override
    public void tick(BooleanSupplier hasTimeLeft) {
        super.tick(hasTimeLeft);
        SubLevelContainer.getContainer(this).tick();
    }
}
