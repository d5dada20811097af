// Stand-in for Minecraft: net.minecraft.world.item.Items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;

/** The vanilla items the mod names, registered in the item registry under the minecraft namespace. */
public class Items {
    /**
     * A BlockItem here, where Minecraft uses its own air item class.
     */
    public static final Item AIR = registerBlock("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item AMETHYST_SHARD = register("amethyst_shard", new Item(new Item.Properties()));
    public static final Item NAME_TAG = register("name_tag", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY, new Item.Properties().stacksTo(16)));
    public static final Item IRON_SHOVEL = register("iron_shovel", new ShovelItem(new Item.Properties().durability(250)));
    /**
     * A plain Item here, where Minecraft uses its flint and steel class, so that class's use on
     * blocks and entities is absent.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new Item(new Item.Properties().durability(64)));
    /**
     * A plain Item here, not Minecraft's hoe class, so tilling and the hoe's tool abilities are
     * absent.
     */
    public static final Item DIAMOND_HOE = register("diamond_hoe", new Item(new Item.Properties().durability(1561)));
    public static final Item WHEAT_SEEDS = registerBlock("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item COAL_BLOCK = registerBlock("coal_block", new BlockItem(Blocks.COAL_BLOCK, new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item FIRE_CHARGE = register("fire_charge", new Item(new Item.Properties()));
    public static final Item MAGMA_BLOCK = registerBlock("magma_block", new BlockItem(Blocks.MAGMA_BLOCK, new Item.Properties()));
    public static final Item CAMPFIRE = registerBlock("campfire", new BlockItem(Blocks.CAMPFIRE, new Item.Properties()));
    public static final Item SOUL_CAMPFIRE = registerBlock("soul_campfire", new BlockItem(Blocks.SOUL_CAMPFIRE, new Item.Properties()));
    public static final Item HOPPER = registerBlock("hopper", new BlockItem(Blocks.HOPPER, new Item.Properties()));
    public static final Item FURNACE = registerBlock("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item BLAST_FURNACE = registerBlock("blast_furnace", new BlockItem(Blocks.BLAST_FURNACE, new Item.Properties()));
    public static final Item SMOKER = registerBlock("smoker", new BlockItem(Blocks.SMOKER, new Item.Properties()));
    public static final Item OAK_LOG = registerBlock("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item SPRUCE_LOG = registerBlock("spruce_log", new BlockItem(Blocks.SPRUCE_LOG, new Item.Properties()));
    public static final Item BIRCH_LOG = registerBlock("birch_log", new BlockItem(Blocks.BIRCH_LOG, new Item.Properties()));
    public static final Item OAK_PLANKS = registerBlock("oak_planks", new BlockItem(Blocks.OAK_PLANKS, new Item.Properties()));
    public static final Item SPRUCE_PLANKS = registerBlock("spruce_planks", new BlockItem(Blocks.SPRUCE_PLANKS, new Item.Properties()));
    public static final Item BIRCH_PLANKS = registerBlock("birch_planks", new BlockItem(Blocks.BIRCH_PLANKS, new Item.Properties()));
    /**
     * A plain BlockItem here, where Minecraft uses a double-high block item that places both
     * halves of the door.
     */
    public static final Item IRON_DOOR = registerBlock("iron_door", new BlockItem(Blocks.IRON_DOOR, new Item.Properties()));

    static {
        Item.registerFuel(COAL, 1600);
        Item.registerFuel(COAL_BLOCK, 16000);
        Item.registerFuel(CHARCOAL, 1600);
        for (Item wood : new Item[] {OAK_LOG, SPRUCE_LOG, BIRCH_LOG, OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS}) Item.registerFuel(wood, 300);
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }

    private static Item registerBlock(String id, BlockItem item) {
        item.registerBlocks(Item.BY_BLOCK, item);
        return register(id, item);
    }
}
