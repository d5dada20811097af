// Stand-in for Hullsteel: its fluid hatch blocks (plain and 15 colours), their items and block entity type, registered when the mod loads.
package com.rallarel.hullsteel;

import com.rallarel.hullsteel.hatch.FluidHatchBlock;
import com.rallarel.hullsteel.hatch.FluidHatchBlockEntity;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class HullsteelContent {
    private static final String[] COLORS = {"", "_black", "_blue", "_brown", "_cyan", "_green", "_light_blue", "_light_gray",
            "_lime", "_magenta", "_orange", "_pink", "_purple", "_red", "_white", "_yellow"};

    /** The plain hatch first, then the coloured ones. */
    public static final List<FluidHatchBlock> FLUID_HATCHES = hatches();
    public static final BlockEntityType<FluidHatchBlockEntity> FLUID_HATCH_BE = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE,
            id("fluid_hatch"), BlockEntityType.Builder.<FluidHatchBlockEntity>of(
                    (pos, state) -> new FluidHatchBlockEntity(HullsteelContent.FLUID_HATCH_BE, pos, state),
                    FLUID_HATCHES.toArray(new Block[0])).build(null));

    private HullsteelContent() {
    }

    private static List<FluidHatchBlock> hatches() {
        List<FluidHatchBlock> hatches = new ArrayList<>();
        for (String color : COLORS) {
            FluidHatchBlock block = Registry.register(BuiltInRegistries.BLOCK, id("fluid_hatch" + color),
                    new FluidHatchBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
            BlockItem item = new BlockItem(block, new Item.Properties());
            item.registerBlocks(Item.BY_BLOCK, item);
            Registry.register(BuiltInRegistries.ITEM, id("fluid_hatch" + color), item);
            hatches.add(block);
        }
        return hatches;
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("hullsteel", path);
    }
}
