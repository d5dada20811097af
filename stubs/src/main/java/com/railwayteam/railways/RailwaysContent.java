// Stand-in for Railways: its smokestack block, item and block entity type, registered when the mod loads, and its client setup.
package com.railwayteam.railways;

import com.railwayteam.railways.content.smokestack.SmokeStackBlock;
import com.railwayteam.railways.content.smokestack.SmokeStackBlockEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

public final class RailwaysContent {
    private static final ResourceLocation SMOKESTACK = ResourceLocation.fromNamespaceAndPath("railways", "smokestack");

    public static final SmokeStackBlock SMOKESTACK_BLOCK = Registry.register(BuiltInRegistries.BLOCK, SMOKESTACK,
            new SmokeStackBlock(BlockBehaviour.Properties.of().strength(2.0F).noOcclusion()));
    public static final BlockItem SMOKESTACK_ITEM = Registry.register(BuiltInRegistries.ITEM, SMOKESTACK,
            new BlockItem(SMOKESTACK_BLOCK, new Item.Properties()));
    public static final BlockEntityType<SmokeStackBlockEntity> SMOKESTACK_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            SMOKESTACK, BlockEntityType.Builder.<SmokeStackBlockEntity>of(
                    (pos, state) -> new SmokeStackBlockEntity(RailwaysContent.SMOKESTACK_BE, pos, state), SMOKESTACK_BLOCK).build(null));

    static {
        SMOKESTACK_ITEM.registerBlocks(Item.BY_BLOCK, SMOKESTACK_ITEM);
        ModList.standInModBus().addListener(FMLClientSetupEvent.class, event -> RailwaysClient.init());
    }

    private RailwaysContent() {
    }
}
