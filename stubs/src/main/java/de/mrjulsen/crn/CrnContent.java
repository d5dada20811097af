// Stand-in for Create Railways Navigator: its advanced display block and block entity type, registered when the mod loads.
package de.mrjulsen.crn;

import de.mrjulsen.crn.block.AdvancedDisplayBlock;
import de.mrjulsen.crn.block.blockentity.AdvancedDisplayBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class CrnContent {
    private static final ResourceLocation ADVANCED_DISPLAY = ResourceLocation.fromNamespaceAndPath("createrailwaysnavigator", "advanced_display");

    public static final AdvancedDisplayBlock ADVANCED_DISPLAY_BLOCK = Registry.register(BuiltInRegistries.BLOCK, ADVANCED_DISPLAY,
            new AdvancedDisplayBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntityType<AdvancedDisplayBlockEntity> ADVANCED_DISPLAY_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            ADVANCED_DISPLAY, BlockEntityType.Builder.<AdvancedDisplayBlockEntity>of(
                    (pos, state) -> new AdvancedDisplayBlockEntity(CrnContent.ADVANCED_DISPLAY_BE, pos, state), ADVANCED_DISPLAY_BLOCK).build(null));

    private CrnContent() {
    }
}
