// Stand-in for Minecraft: net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/** The vanilla blocks the mod names, registered in the block registry under the minecraft namespace. */
public class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().replaceable().noCollission().noLootTable()));
    public static final Block STONE = register("stone", new Block(stone()));
    public static final Block ANDESITE = register("andesite", new Block(stone()));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(stone()));
    public static final Block BEDROCK = register("bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(0.2F)));
    public static final Block WHITE_CONCRETE = register("white_concrete", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.SNOW).strength(1.8F)));
    public static final Block IRON_BLOCK = register("iron_block", new Block(BlockBehaviour.Properties.of().mapColor(MapColor.METAL).strength(5.0F, 6.0F)));
    public static final Block COAL_BLOCK = register("coal_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)));
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)) {
        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    });
    public static final Block PURPLE_STAINED_GLASS = register("purple_stained_glass",
            new Block(BlockBehaviour.Properties.of().strength(0.3F).sound(SoundType.GLASS).noOcclusion()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, BlockBehaviour.Properties.of()
            .mapColor(MapColor.WATER).replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).liquid().noLootTable()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, BlockBehaviour.Properties.of()
            .replaceable().noCollission().strength(100.0F).lightLevel(state -> 15)
            .pushReaction(PushReaction.DESTROY).liquid().noLootTable()));
    public static final Block CHEST = register("chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block HOPPER = register("hopper", new HopperBlock(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.0F, 4.8F)));
    /**
     * A plain fire block with no age or facing properties that never spreads or burns out, unlike
     * Minecraft's fire.
     */
    public static final Block FIRE = register("fire", new BaseFireBlock(BlockBehaviour.Properties.of().replaceable().noCollission()
            .lightLevel(state -> 15).pushReaction(PushReaction.DESTROY).noLootTable()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block IRON_TRAPDOOR = register("iron_trapdoor", new TrapDoorBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(5.0F).noOcclusion().requiresCorrectToolForDrops()));
    public static final Block REDSTONE_LAMP = register("redstone_lamp", new Block(BlockBehaviour.Properties.of()
            .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 15 : 0).strength(0.3F)) {
        {
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.LIT, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.LIT);
        }

        /** Lights while a neighbour powers it, and goes out when none does. */
        @Override
        protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
                boolean movedByPiston) {
            boolean powered = level.hasNeighborSignal(pos);
            // Turns off at once when power goes, unlike Minecraft's lamp, which waits a few ticks
            // before going dark.
            if (!level.isClientSide && powered != state.getValue(BlockStateProperties.LIT)) {
                level.setBlock(pos, state.setValue(BlockStateProperties.LIT, powered), UPDATE_CLIENTS);
            }
        }
    });
    public static final Block POWERED_RAIL = register("powered_rail", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.7F)) {
        {
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.POWERED, false));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Only the powered property, unlike Minecraft's powered rail, which also has shape and
            // waterlogged.
            builder.add(BlockStateProperties.POWERED);
        }
    });

    /**
     * A plain block with an age property that never grows, unlike Minecraft's wheat, a crop that
     * ages on random ticks.
     */
    public static final Block WHEAT = register("wheat", new Block(BlockBehaviour.Properties.of().noCollission()) {
        {
            registerDefaultState(defaultBlockState().setValue(BlockStateProperties.AGE_7, 0));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(BlockStateProperties.AGE_7);
        }
    });

    public static final Block OBSIDIAN = register("obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block NETHER_PORTAL = register("nether_portal", new NetherPortalBlock(BlockBehaviour.Properties.of().noCollission().strength(-1.0F)));

    // The heat sources of the mod's Cerisene tag; the furnaces and campfires with their lit property.
    public static final Block SOUL_FIRE = register("soul_fire", new BaseFireBlock(BlockBehaviour.Properties.of().replaceable().noCollission()
            .lightLevel(state -> 10).pushReaction(PushReaction.DESTROY).noLootTable()));
    /**
     * A plain block here, unlike Minecraft's magma block, which hurts entities standing on it.
     */
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(BlockBehaviour.Properties.of()
            .strength(0.5F).lightLevel(state -> 3).requiresCorrectToolForDrops()));
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F)
            .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 15 : 0).noOcclusion()));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F)
            .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 10 : 0).noOcclusion()));
    public static final Block FURNACE = register("furnace", new AbstractFurnaceBlock(furnace()));
    public static final Block BLAST_FURNACE = register("blast_furnace", new AbstractFurnaceBlock(furnace()));
    public static final Block SMOKER = register("smoker", new AbstractFurnaceBlock(furnace()));

    // The woods whose logs burn (#logs_that_burn, #logs) and their planks (#planks).
    public static final Block OAK_LOG = register("oak_log", new Block(wood()));
    /**
     * These logs, oak's above included, are plain blocks with no axis property, unlike Minecraft's
     * logs, which are pillar blocks placed along an axis.
     */
    public static final Block SPRUCE_LOG = register("spruce_log", new Block(wood()));
    public static final Block BIRCH_LOG = register("birch_log", new Block(wood()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(wood()));
    public static final Block SPRUCE_PLANKS = register("spruce_planks", new Block(wood()));
    public static final Block BIRCH_PLANKS = register("birch_planks", new Block(wood()));

    public static final Block IRON_DOOR = register("iron_door", new DoorBlock(BlockBehaviour.Properties.of()
            .mapColor(MapColor.METAL).strength(5.0F).noOcclusion().requiresCorrectToolForDrops()));

    private static BlockBehaviour.Properties furnace() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F).requiresCorrectToolForDrops()
                .lightLevel(state -> state.getValue(BlockStateProperties.LIT) ? 13 : 0);
    }

    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.of().strength(2.0F);
    }

    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F).requiresCorrectToolForDrops();
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
