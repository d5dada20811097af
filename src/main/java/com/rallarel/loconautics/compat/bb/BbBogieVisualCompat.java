/*
 * Attaches Create's bogey visual to the block entity type registered as create_bb:bogey, so those
 * bogeys render through Flywheel. register looks that type up in the block entity registry, and if
 * the type is not there it logs a warning and stops without registering anything. It therefore has
 * to run after that registry is populated.
 */
package com.rallarel.loconautics.compat.bb;

import com.rallarel.loconautics.LoconauticsConstants;
import com.simibubi.create.content.trains.bogey.AbstractBogeyBlockEntity;
import com.simibubi.create.content.trains.bogey.BogeyBlockEntityVisual;

import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Registers a Flywheel {@code BogeyBlockEntityVisual} for the create_bb bogey
 * block entity, so its bogeys animate on Sable trains.
 */
@OnlyIn(Dist.CLIENT)
public final class BbBogieVisualCompat {

    private static final ResourceLocation BOGEY_BE_ID =
        ResourceLocation.fromNamespaceAndPath("create_bb", "bogey");

    private BbBogieVisualCompat() {}

    public static void register() {
        // The null check covers an id that no mod has registered.
        BlockEntityType<?> bogeyType = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(BOGEY_BE_ID);
        if (bogeyType == null) {
            LoconauticsConstants.LOGGER.warn(
                "create_bb loaded but block entity {} not found; bogeys will not animate on Sable trains",
                BOGEY_BE_ID);
            return;
        }
        // The cast in the factory assumes every instance of this type extends
        // AbstractBogeyBlockEntity; otherwise creating the visual throws ClassCastException.
        SimpleBlockEntityVisualizer.builder(bogeyType)
            .factory((ctx, be, pt) -> new BogeyBlockEntityVisual(ctx, (AbstractBogeyBlockEntity) be, pt))
            // do not double-render: the Flywheel visual owns the whole bogey.
            .skipVanillaRender(be -> true)
            .apply();
    }
}
